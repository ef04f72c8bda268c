/*
 * Drives the hourly forecast panel. refresh works out the location key from the launched widget,
 * reads the entitlement, reschedules itself on the main thread and starts a background fetch when
 * entitled. render then updates the panel views from preferences, the shared
 * ForecastOverlay.DEFAULT result and sourceData. refresh does nothing while attached is false;
 * stop clears that flag, cancels pending main-thread work and unregisters the preference listener.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dispatch.ApiClient;
import app.dispatch.DismissListener;
import app.dispatch.DispatchRunnable;

import com.welvabex.auroraalerts.HourlyHp60Panel;
import com.welvabex.auroraalerts.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HourlyForecastController {
    private static final String EXPANDED_KEY = "hourly_hp60_forecast_expanded";
    private static final String SOURCE_KEY = "hourly_forecast_source_kp";
    /**
     * Both executors are static and shared by all controllers; fetches started by refresh run on
     * the two-thread pool.
     */
    public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService fetchExecutor = Executors.newFixedThreadPool(2);

    public final Context context;
    public final SharedPreferences prefs;
    public final HourlyHp60Panel panel;
    public final TextView statusText;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final DispatchRunnable refreshTask = new DispatchRunnable(this, 12);
    public final PrefChangeListener prefListener = new PrefChangeListener(this, 5);
    /**
     * Incremented whenever the source key changes and on stop.
     */
    public volatile int changeCount;
    /**
     * Bumped when the entitlement changes, when a fetch starts (the new value becomes that fetch's
     * id) and on stop.
     */
    public int requestId;
    public boolean attached;
    public boolean active;
    public boolean fetching;
    public String sourceKey = "";
    /** Location key of the hourly weather data in sourceData; null until data for sourceKey arrives. */
    public String loadedKey;
    public Map sourceData = Collections.emptyMap();
    public TimedFlag sourceError = new TimedFlag(Long.MAX_VALUE, false);

    public HourlyForecastController(View parent) {
        context = parent.getContext();
        prefs = AppPrefs.getInstance(context).getPrefs();
        panel = parent.findViewById(R.id.hourly_hp60_panel);
        statusText = parent.findViewById(R.id.hourly_forecast_status);
        panel.setOnSourceChanged(new ApiClient(this, 7));
        statusText.setOnClickListener(new DismissListener(this, 4));
        render();
    }

    /**
     * Compares two "lat/lon" keys numerically: each must split on "/" into exactly two numbers,
     * and any parse failure or null gives false. "60.0/-120" matches "60/-120.00", but "60/-120/1"
     * does not; Double.compare also tells 0.0 from -0.0.
     */
    public static boolean sameIndexPair(String a, String b) {
        try {
            String[] pa = a.split("/");
            String[] pb = b.split("/");
            return pa.length == 2
                    && pb.length == 2
                    && Double.compare(Double.parseDouble(pa[0]), Double.parseDouble(pb[0])) == 0
                    && Double.compare(Double.parseDouble(pa[1]), Double.parseDouble(pb[1])) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void updateSourceKey() {
        WidgetLocation webcam = AuroraWidgetHelper.resolveLaunchedWidget(context);
        // An inactive widget yields the empty key, which equals the initial sourceKey, so nothing
        // is cleared or redrawn.
        String key = webcam.active ? webcam.latitude + "/" + webcam.longitude : "";
        if (!sourceKey.equals(key)) {
            changeCount++;
            sourceKey = key;
            // A new key drops the data loaded for the old one and redraws with an empty map.
            loadedKey = null;
            sourceData = Collections.emptyMap();
            render();
        }
    }

    public void refresh(boolean forceFetch) {
        if (!attached) {
            return;
        }
        updateSourceKey();
        TimedFlag settings;
        // A stored "1" under this key grants the entitlement with a Long.MAX_VALUE timestamp;
        // otherwise EntitlementReader decides.
        if ("1".equals(AppPrefs.getInstance(context).getPrefs().getString("com.example.auroraalerts.all", null))) {
            settings = new TimedFlag(Long.MAX_VALUE, true);
        } else {
            settings = new EntitlementReader(context, 0).getEntitlement();
        }
        sourceError = settings;
        // Only a change in entitlement bumps requestId and clears fetching, which lets a new fetch
        // start below.
        if (active != settings.enabled) {
            active = settings.enabled;
            requestId++;
            fetching = false;
        }
        mainHandler.removeCallbacks(refreshTask);
        long now = System.currentTimeMillis();
        // Re-check by the next full hour and at least once a minute.
        long nextHour = (Math.floorDiv(now, 3_600_000L) + 1) * 3_600_000L;
        // Takes the smaller of the time to the next full hour and the entitlement's timestamp,
        // then keeps it within 1 ms to 60 s. At now = 3,700,000 the next hour is 7,200,000, so
        // 3,500,000 is capped to 60,000; zero or less becomes 1.
        long delay = Math.min(nextHour - now, sourceError.timestamp);
        mainHandler.postDelayed(refreshTask, Math.max(1L, Math.min(60_000L, delay)));
        render();
        if (active && !fetching) {
            fetching = true;
            int request = ++requestId;
            // Rendering with fetching set shows the progress bar and the loading text before the
            // fetch runs.
            render();
            fetchExecutor.execute(new BackgroundTask4(this, forceFetch, request, 0));
        }
    }

    public void render() {
        if (panel == null) {
            return;
        }
        // Both toggles default to false, so the panel starts collapsed and showing Hp60.
        boolean expanded = prefs.getBoolean(EXPANDED_KEY, false);
        statusText.setText(context.getString(expanded ? R.string.hourly_forecast_collapse : R.string.hourly_forecast_expand));
        statusText.setContentDescription(context.getString(expanded ? R.string.hourly_forecast_expand_description : R.string.hourly_forecast_collapse_description));
        ForecastResult state;
        if (active) {
            ForecastOverlay overlay = ForecastOverlay.DEFAULT;
            // The shared result is read under the overlay's lock, and only when entitled.
            synchronized (overlay) {
                state = (ForecastResult) overlay.overlayUrl;
            }
        } else {
            state = null;
        }
        boolean kp = prefs.getBoolean(SOURCE_KEY, false);
        List<ForecastPoint> entries = state == null
                ? Collections.emptyList()
                : state.buildHourlyEntries(System.currentTimeMillis(), sourceData, kp);
        panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // Selecting the button programmatically must not count as a user change.
        panel.kpSelected = true;
        RadioGroup sourceGroup = panel.toggleGroup;
        sourceGroup.check((kp ? panel.kpButton : panel.hp60Button).getId());
        panel.kpSelected = false;
        panel.updateTabColors();
        sourceGroup.setVisibility(active ? View.VISIBLE : View.GONE);
        panel.upgradePanel.setVisibility(active ? View.GONE : View.VISIBLE);
        // Data counts as present only when ForecastResult.hasAnyValue finds a value among the
        // entries.
        boolean hasData = active && ForecastResult.hasAnyValue(entries);
        panel.chartScroller.setVisibility(hasData ? View.VISIBLE : View.GONE);
        if (!active) {
            entries = Collections.emptyList();
        }
        KpChartView chart = panel.chartView;
        chart.label = kp ? "Kp" : "Hp60";
        chart.points = entries;
        Locale locale = chart.getResources().getConfiguration().locale;
        StringBuilder description = new StringBuilder(chart.getResources().getString(R.string.hourly_forecast_chart_description));
        DateFormat format = new SimpleDateFormat("MMM d HH:mm z", locale);
        // Each entry adds a line of the form "MMM d HH:mm z: <label> <kp>, <chance label>
        // <hp60>%", with a dash for a missing value; the first number always comes from the kp
        // field, whatever the label.
        for (ForecastPoint point : entries) {
            description.append("\n");
            description.append(format.format(new Date(point.timeMillis)));
            description.append(": ");
            description.append(chart.label);
            description.append(" ");
            description.append(point.kp == null ? "\u2014" : ForecastResult.formatNumber(point.kp, locale));
            description.append(", ");
            description.append(chart.getResources().getString(R.string.hourly_forecast_chance_label));
            description.append(' ');
            description.append(point.hp60 == null ? "\u2014" : ForecastResult.formatNumber(point.hp60, locale) + "%");
        }
        chart.setContentDescription(description);
        chart.requestLayout();
        chart.invalidate();
        // Without entitlement, the chart and its children are hidden from accessibility services.
        chart.setImportantForAccessibility(active
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // The loading panel fills the space when entitled but no entry has a value.
        panel.loadingPanel.setVisibility(active && !hasData ? View.VISIBLE : View.GONE);
        panel.progressBar.setVisibility(fetching ? View.VISIBLE : View.GONE);
        panel.loadingText.setText(fetching ? R.string.hourly_forecast_loading : R.string.hourly_forecast_note);
    }

    public void stop() {
        attached = false;
        requestId++;
        changeCount++;
        fetching = false;
        // Passing null removes every pending callback and message, including the refreshTask post.
        mainHandler.removeCallbacksAndMessages(null);
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }
}
