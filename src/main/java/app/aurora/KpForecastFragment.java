/*
 * Shows the three-day Kp forecast as three horizontal bar charts, along with generation and
 * outlook timestamps and a locked panel for the long-range outlook. reload cancels every in-flight
 * fetch, bumps requestId, starts two downloads on fetchPool (code 1000 and code 2000) and, when
 * the launched widget location is active, a location request, then redraws the charts. Downloads
 * report through onResult, which updates the TaskWatchdog and passes the text to renderPool.
 * onStart and onStop switch the watchdog and the preference listener on and off. onDestroyView
 * cancels all work, and onResume reloads when the saved location has changed.
 */
package app.aurora;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.LongForecastLockedView;
import com.welvabex.auroraalerts.R;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class KpForecastFragment extends Fragment implements FailureListener {

    public HorizontalBarChart kpChart1, kpChart2, kpChart3, lockedChart;
    public HorizontalBarChart hiddenChart1, hiddenChart2, hiddenChart3;
    public LongForecastLockedView lockedView;
    public HorizontalBarChart extraChart;
    public String[] kpLabels = new String[27];
    public KpForecast forecastData;
    /**
     * Holds "latitude,longitude" from the last reload; checkLocation compares against it.
     */
    public String lastLocationKey;
    public ParsedList axisRenderer;

    /**
     * Incremented by reload and onDestroyView. Each fetch receives the value current when it
     * starts.
     */
    public int requestId;
    public Future pendingFuture;
    public CancellableRequest loadHandle;
    public Long outlookTime;
    /**
     * Tracks fetches by request code. FragmentAction(this, 0) is the action it is given.
     */
    public final TaskWatchdog requestQueue = new TaskWatchdog(this, new FragmentAction(this, 0));

    @Override
    public final void onResult(int requestCode, String result) {
        TaskWatchdog watchdog = requestQueue;
        watchdog.tasks.remove(Integer.valueOf(requestCode));
        if (watchdog.progressDialog != null && !watchdog.hasStalledTask()) {
            var dialog = watchdog.progressDialog;
            if (dialog != null) {
                watchdog.progressDialog = null;
                dialog.dismiss();
            }
        }
        watchdog.scheduleCheck();
        // When the view is gone the result is dropped, though the watchdog bookkeeping above has
        // already run.
        if (isAdded() && getView() != null) {
            View view = getView();
            int reqId = requestId;
            // renderPool has one thread, so results are processed one at a time in the order they
            // arrive. The id passed along is requestId as it stands now.
            renderPool.execute(new AuroraMapUpdater(this, requestCode, result, view, reqId));
        }
    }

    /**
     * Uses the first configured locale on Android N and later, and the older single locale before
     * that. Both branches format a medium date and a short time in the default zone. With
     * showTimeZone the output adds the short zone name, chosen by whether daylight time applies at
     * that instant, and the zone ID in parentheses.
     */
    public final String formatTime(long millis, boolean showTimeZone) {
        Configuration config = getResources().getConfiguration();
        Locale loc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? config.getLocales().get(0)
            : config.locale;
        if (showTimeZone) {
            java.util.TimeZone tz = java.util.TimeZone.getDefault();
            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, loc);
            df.setTimeZone(tz);
            return df.format(new java.util.Date(millis))
                + " (" + tz.getDisplayName(tz.inDaylightTime(new java.util.Date(millis)),
                java.util.TimeZone.SHORT, loc) + ", " + tz.getID() + ")";
        } else {
            java.util.TimeZone tz = java.util.TimeZone.getDefault();
            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, loc);
            df.setTimeZone(tz);
            return df.format(new java.util.Date(millis));
        }
    }

    public final void checkLocation() {
        if (!isAdded() || getView() == null) return;
        // A null key means reload has not yet run for this view, so there is nothing to compare
        // against.
        if (lastLocationKey == null) return;
        AppPrefs.getInstance(requireContext());
        String[] loc = new String[3];
        WidgetLocation saved = AuroraWidgetHelper.resolveLaunchedWidget(requireActivity());
        loc[0] = String.valueOf(saved.latitude);
        loc[1] = String.valueOf(saved.longitude);
        loc[2] = saved.name;
        // Only latitude and longitude count; a change of name alone does not trigger a reload.
        if (!lastLocationKey.equals(loc[0] + "," + loc[1])) {
            reload(false);
        }
    }

    /**
     * When unlocked, the lock overlay is hidden and the history legend and locked chart are shown;
     * otherwise the reverse.
     */
    public final void updateUnlockState() {
        if (!isAdded() || getView() == null) return;
        if (lockedView == null) return;
        boolean unlocked = AuroraWidgetHelper.isProductUnlocked(requireContext(), "com.example.auroraalerts.unlock27");
        lockedView.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        View htLayout = getView().findViewById(R.id.history_time_legend_layout);
        htLayout.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        lockedChart.setVisibility(unlocked ? View.VISIBLE : View.GONE);
    }

    public final void renderCharts() {
        if (!isAdded() || getView() == null) return;
        if (kpChart1 == null) return;
        HorizontalBarChart[] charts = {kpChart1, kpChart2, kpChart3};
        // With no data yet, each chart shows the loading text in place of bars.
        if (forecastData == null) {
            for (HorizontalBarChart chart : charts) {
                chart.setNoDataText(getString(R.string.loading));
                chart.setNoDataTextColor(Color.LTGRAY);
                chart.invalidate();
            }
            return;
        }
        long now = System.currentTimeMillis();
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        // The loop below reads entries 0 to 2, so the split must produce at least three days.
        List dayData = forecastData.splitIntoDays(now, tz);
        View alertsLayout = getView().findViewById(R.id.alerts_layout);
        // The alerts panel appears only when no day holds a Kp value.
        alertsLayout.setVisibility(KpForecast.hasKpValue(dayData) ? View.GONE : View.VISIBLE);
        for (int cid = 0; cid < 3; cid++) {
            HorizontalBarChart chart = charts[cid];
            ImmutableListHolder bins = (ImmutableListHolder) dayData.get(cid);
            int n = bins.items.size();
            ArrayList sets = new ArrayList<>();
            // bars are added from the last time range to the first
            for (int i = n - 1; i >= 0; --i) {
                TimeRange br = (TimeRange) bins.items.get(i);
                Integer colorTag = br.tag;
                // Ranges without a tag get no bar, which leaves their slot empty.
                if (colorTag == null) continue;
                // Reverses the order along the axis: with n = 8, range 7 sits at x 0 and range 0
                // at x 7.
                List<BarEntry> entries = Collections.singletonList(new BarEntry(n - 1 - i, colorTag));
                BarDataSet set = new BarDataSet(entries, "");
                int kpLevel = br.tag;
                // stretch the upper Kp levels so the hue moves faster from green to red
                int hue = kpLevel == 4 ? kpLevel + 1 : kpLevel > 4 ? kpLevel + 3 : kpLevel;
                boolean past = br.endMillis <= now;
                // Ranges that have already ended are drawn at alpha 51 of 255, and future ones at
                // 230.
                int baseAlpha = past ? 51 : 230;
                int rgb = Color.HSVToColor(new float[]{120f - hue / 9f * 120f, 1f, 1f});
                int barColor = Color.argb(baseAlpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
                set.setColor(barColor);
                set.setValueTextColor(Color.argb(past ? 51 : 255, 0, 0, 0));
                set.setValueTextSize(12f * getResources().getConfiguration().fontScale);
                // Kp 0 bars are drawn without a value label.
                set.setDrawValues(kpLevel != 0);
                sets.add(set);
            }
            // When no range has a tag, an invisible bar of height 9 with no label is added, so the
            // chart still has data and axes to draw.
            if (sets.isEmpty()) {
                List<BarEntry> noData = Collections.singletonList(new BarEntry(0.0f, 9.0f));
                BarDataSet set0 = new BarDataSet(noData, "");
                set0.setColor(Color.TRANSPARENT);
                set0.setDrawValues(false);
                sets.add(set0);
            }
            BarData data = new BarData(sets);
            data.setBarWidth(0.95f);
            ThousandFormatter formatter = new ThousandFormatter();
            data.setValueFormatter(formatter);
            chart.setData(data);
            chart.setDescription(null);
            chart.getLegend().setEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setDrawValueAboveBar(false);
            chart.setTouchEnabled(false);
            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            // Stretching the axis to −0.5 and n − 0.5 centres each bar on its whole-number slot.
            x.setAxisMinimum(-0.5f); x.setAxisMaximum(n - 0.5f);
            x.setGranularity(1f); x.setGranularityEnabled(true);
            x.setLabelCount(n);
            x.setDrawAxisLine(false); x.setDrawGridLines(false);
            x.setTextColor(Color.WHITE);
            x.setTextSize(11f * getResources().getConfiguration().fontScale);
            x.setValueFormatter(new ChartAdapter(n, bins, tz));
            chart.setXAxisRenderer(new AuroraBarRenderer(chart, bins, tz, axisRenderer));
            YAxis[] yAxes = {chart.getAxisLeft(), chart.getAxisRight()};
            for (YAxis y : yAxes) {
                // Both y axes span the 0–9 Kp scale without labels, and only the right axis draws
                // grid lines.
                y.setAxisMinimum(0); y.setAxisMaximum(9);
                y.setGranularity(1f); y.setGranularityEnabled(true);
                y.setLabelCount(9);
                y.setDrawLabels(false); y.setDrawAxisLine(false);
                y.setDrawGridLines(y == chart.getAxisRight());
            }
            android.view.ViewGroup.LayoutParams lp = chart.getLayoutParams();
            // The height in dp is the larger of 229 and 20 + 27 per range. Eight ranges give 236
            // dp; seven would give 209, so the chart uses 229.
            lp.height = Math.round(Math.max(229, 20 + n * 27) * getResources().getDisplayMetrics().density);
            chart.setLayoutParams(lp);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    public final void updateTimestamps() {
        if (!isAdded() || getView() == null) return;
        TextView generatedView = getView().findViewById(R.id.generated_value);
        generatedView.setText(forecastData != null && forecastData.generatedAt != null
            ? getString(R.string.generated_at, formatTime(forecastData.generatedAt, false))
            : getString(R.string.no_data));
        TextView outlookView = getView().findViewById(R.id.outlook_value);
        outlookView.setText(outlookTime != null
            ? getString(R.string.generated_at, formatTime(outlookTime, false))
            : getString(R.string.no_data));
    }

    public final void startFetch(String url, String cacheKey, int requestCode, boolean force) {
        View view = getView();
        int reqId = requestId;
        // The adapter records requestId at this moment, which ties the result to the current
        // reload.
        FetchAsyncTask task = new FetchAsyncTask(new ChartAdapter(reqId, this, view), requestCode);
        task.started = force;
        activeTasks.add(task);
        // the 3-day forecast request is not tracked by the watchdog
        if (requestCode != 1000) {
            // Keyed by request code, so a new fetch with the same code replaces the old entry.
            requestQueue.tasks.put(requestCode, new TimestampedHolder(task));
            requestQueue.scheduleCheck();
        }
        task.executeOnExecutor(fetchPool, new String[]{url, cacheKey});
    }

    /**
     * Shared by all instances. It runs the two downloads and the location request.
     */
    public static final java.util.concurrent.ExecutorService fetchPool =
        java.util.concurrent.Executors.newFixedThreadPool(3);

    public static final java.util.concurrent.ExecutorService renderPool =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    public final ArrayList<FetchAsyncTask> activeTasks = new ArrayList<>();

    public final void reload(boolean force) {
        if (!isAdded() || getView() == null) return;
        // Clears the watchdog before cancelling, so no stale codes remain tracked.
        requestQueue.reset();
        // Cancels each task and its network request, then empties the list so the new fetches
        // start fresh.
        for (FetchAsyncTask t : activeTasks) { t.cancel(true); t.request.cancel(); }
        activeTasks.clear();
        // Bumping the id before the new fetches start is what sets their captured id apart from
        // the cancelled ones.
        ++requestId;
        startFetch("https://api.kpindex.app/kp_3days.json", "kp3_json", 1000, force);
        startFetch("https://services.swpc.noaa.gov/text/27-day-outlook.txt", "kp27", 2000, false);

        if (pendingFuture != null) pendingFuture.cancel(true);
        if (loadHandle != null) loadHandle.cancel();
        String[] loc = new String[3];
        WidgetLocation saved = AuroraWidgetHelper.resolveLaunchedWidget(requireActivity());
        loc[0] = String.valueOf(saved.latitude);
        loc[1] = String.valueOf(saved.longitude);
        loc[2] = saved.name;
        // Stored before the location request so that checkLocation can spot later changes.
        lastLocationKey = loc[0] + "," + loc[1];
        final int reqId = requestId;
        View v = getView();
        CancellableRequest cr = new CancellableRequest();
        loadHandle = cr;
        // Only an active saved location gets a request; otherwise pendingFuture is null and the
        // onStop-style checks skip it.
        pendingFuture = saved.active ? fetchPool.submit(new RequestTask(this, cr, loc, v, reqId)) : null;
        // Draws right away, showing the earlier forecastData or the loading text until new data
        // arrives.
        renderCharts();
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kp_forecast, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The watchdog is stopped and reset first, and requestId is bumped before the
        // cancellations.
        requestQueue.stop();
        requestQueue.reset();
        ++requestId;
        if (pendingFuture != null) pendingFuture.cancel(true);
        if (loadHandle != null) loadHandle.cancel();
        for (FetchAsyncTask t : activeTasks) { t.cancel(true); t.request.cancel(); }
        activeTasks.clear();
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateTimestamps();
        // Clears the pro-click flag whenever the fragment resumes.
        if (lockedView != null) lockedView.proClicked = false;
        updateUnlockState();
        checkLocation();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The watchdog is marked active before its first check is scheduled.
        requestQueue.active = true;
        requestQueue.scheduleCheck();

        AppPrefs.getInstance(requireContext()).getPrefs()
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public final void onStop() {
        // Unregistering here mirrors the registration in onStart, so the listener is attached only
        // between start and stop.
        AppPrefs.getInstance(requireContext()).getPrefs()
                .unregisterOnSharedPreferenceChangeListener(prefsListener);
        requestQueue.stop();
        super.onStop();
    }

    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 6);

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.help_btn).setOnClickListener(new HelpClickListener(this, 0));

        kpChart1  = view.findViewById(R.id.kpChart1);
        kpChart2  = view.findViewById(R.id.kpChart2);
        kpChart3  = view.findViewById(R.id.kpChart3);
        lockedChart = view.findViewById(R.id.locked_chart);
        hiddenChart1 = view.findViewById(R.id.history_kp_chart);
        hiddenChart2 = view.findViewById(R.id.tec_chart);
        hiddenChart3 = view.findViewById(R.id.wallpaper_chart);
        // These three charts exist in the layout but are always hidden in this fragment.
        hiddenChart1.setVisibility(View.GONE);
        hiddenChart2.setVisibility(View.GONE);
        hiddenChart3.setVisibility(View.GONE);

        lockedView = view.findViewById(R.id.locked_view);
        lockedView.setOnGetPro(new FragmentAction(this, 1));

        view.findViewById(R.id.outlook_help_btn).setOnClickListener(new HelpClickListener(this, 1));

        updateUnlockState();

        updateTimestamps();

        // reload runs last because renderCharts returns early while kpChart1 is still null.
        reload(false);
    }
}
