/*
 * Builds a dialog in code that shows one forecast series: a title, a spinner, a status line that
 * starts hidden, a scrollable content area and a full-width action button. The mode comes from the
 * fragment arguments: cloud, then solar, otherwise Kp. Each onStart bumps requestCount and submits
 * one background load to a shared two-thread pool, together with a fresh CancellableRequest. Each
 * onStop bumps the counter again, cancels that load and clears queued main-thread work.
 * addTrendSection writes into contentLayout, so it can only run after onCreateDialog has created
 * that layout.
 */
package app.aurora;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dispatch.DispatchRunnable;

import com.welvabex.auroraalerts.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ForecastTrendDialog extends DialogFragment {

    public LinearLayout contentLayout;
    public ProgressBar progressBar;
    public TextView statusText;
    public boolean solarMode;
    public boolean cloudMode;
    /**
     * Bound to the main looper; onStop removes every callback and message posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on both start and stop, and the value at start is handed to the load task as its
     * id. Any later start or stop therefore makes the current count differ from that id.
     */
    public int requestCount;
    public Future loadTask;
    public CancellableRequest loadHandle;

    /**
     * Static, so every instance of the dialog shares the same two worker threads.
     */
    public static final java.util.concurrent.ExecutorService loadPool =
        java.util.concurrent.Executors.newFixedThreadPool(2);

    /**
     * Returns without showing while the manager's state is saved, since committing a fragment
     * transaction then throws IllegalStateException. It also returns when a dialog with the same
     * tag is already attached, which prevents duplicates. Only the "solar" argument is set here,
     * so dialogs opened through this method never run in cloud mode.
     */
    public static void show(FragmentManager fm, boolean isSolarMode) {
        if (fm.isStateSaved() || fm.findFragmentByTag("forecast-trend") != null) return;
        ForecastTrendDialog dialog = new ForecastTrendDialog();
        Bundle args = new Bundle();
        args.putBoolean("solar", isSolarMode);
        dialog.setArguments(args);
        dialog.show(fm, "forecast-trend");
        String source = isSolarMode ? "solar_wind" : "kp_chart";
        String destination = isSolarMode ? "solar_wind" : "kp";
        AnalyticsManager.markPendingNavigation(source, destination);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the arguments are missing, both flags stay false and the dialog falls back to the Kp
        // mode.
        solarMode = getArguments() != null && getArguments().getBoolean("solar");
        cloudMode = getArguments() != null && getArguments().getBoolean("cloud");
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(toPx(16), toPx(20), toPx(16), toPx(16));
        root.setBackground(AppUtils.createCardBackground(requireContext()));

        TextView title = createLabel(22, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
            getString(cloudMode ? R.string.trend_title_cloud : solarMode ? R.string.trend_title_solar : R.string.trend_title_kp));
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));

        progressBar = new ProgressBar(requireContext());
        progressBar.setId(R.id.trend_progress);
        progressBar.setContentDescription(getString(R.string.trend_loading));
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(toPx(32), toPx(32));
        pbLp.gravity = Gravity.CENTER;
        pbLp.topMargin = toPx(16);
        root.addView(progressBar, pbLp);

        statusText = createLabel(14, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, "");
        statusText.setId(R.id.trend_status);
        statusText.setVisibility(View.GONE);
        statusText.setPadding(0, toPx(16), 0, toPx(12));
        root.addView(statusText);

        ScrollView scrollView = new LimitedScrollView(requireContext(), 1);
        scrollView.setFillViewport(false);
        contentLayout = new LinearLayout(requireContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));

        // The button is added last, below the scroll area, so it stays at the bottom of the card.
        View ok = AppUtils.createActionButton(requireContext(), new DispatchRunnable(this, 18));
        ok.setId(R.id.trend_ok);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(-1, -2);
        okLp.topMargin = toPx(16);
        root.addView(ok, okLp);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The chart and the latest value use the full window: two hours for section 1, one hour for
     * every other section. The trend always uses only the last hour. Example: with nowActual
     * 10,000,000 and section 1, rangePoints keeps timestamps 2,800,000 to 10,000,000, but only the
     * points from 6,400,000 onward decide the arrow.
     */
    public final void addTrendSection(int sectionKind, List<DataPoint> points, long nowActual, int titleRes, String unit) {
        // section 1 shows the last two hours, the others the last hour
        long from = nowActual - (sectionKind == 1 ? 7200000L : 3600000L);
        ArrayList<DataPoint> rangePoints = new ArrayList<>();
        for (DataPoint item : points) {
            if (item.timestamp >= from && item.timestamp <= nowActual) {
                rangePoints.add(item);
            }
        }

        from = nowActual - 3600000L;
        DataPoint firstPoint = null;
        DataPoint lastPoint = null;
        for (DataPoint item : rangePoints) {
            if (item.timestamp < from || item.timestamp > nowActual) continue;
            if (firstPoint == null) {
                firstPoint = item;
            }
            lastPoint = item;
        }

        // 1 = rising, 2 = falling, 3 = steady, 4 = not enough data
        int direction = 3;
        // Needs at least two points in the last hour with different timestamps. One point, none,
        // or equal timestamps give 4, which means not enough data.
        if (firstPoint != null && firstPoint != lastPoint && firstPoint.timestamp != lastPoint.timestamp) {
            // BigDecimal.valueOf goes through each double's shortest decimal string, so binary
            // noise cannot tip the result over the threshold. Example: 5.3 − 5.2 is exactly 0.1,
            // which is not greater than 0.1, so the trend stays steady. With plain doubles the
            // difference is 0.0999….
            BigDecimal delta = BigDecimal.valueOf(lastPoint.value).subtract(BigDecimal.valueOf(firstPoint.value));
            BigDecimal threshold = new BigDecimal("0.1");
            if (delta.compareTo(threshold) > 0) {
                direction = 1;
            } else if (delta.compareTo(threshold.negate()) < 0) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else {
            direction = 4;
        }
        String trend;
        int trendIndex = direction;
        switch (trendIndex) {
            case 1:
                trend = "↑ " + getString(R.string.trend_up);
                break;
            case 2:
                trend = "↓ " + getString(R.string.trend_down);
                break;
            case 3:
                trend = "→ " + getString(R.string.trend_flat);
                break;
            default:
                trend = getString(R.string.trend_unavailable);
                break;
        }
        // Formats in the configuration locale without grouping separators. Section 1 keeps two
        // fraction digits and the others keep one, so 3.456 becomes "3.46" or "3.5".
        NumberFormat nf = NumberFormat.getNumberInstance(getResources().getConfiguration().locale);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(sectionKind == 1 ? 2 : 1);
        // Takes the last point in list order, which is the newest point only if the points arrive
        // sorted by timestamp. An empty window shows the unknown-value text.
        String latestValue = rangePoints.isEmpty() ? getString(R.string.trend_value_unknown) : nf.format(rangePoints.get(rangePoints.size() - 1).value);
        String summaryText = sectionKind == 1
            ? getString(R.string.trend_summary_solar, trend, latestValue)
            : getString(R.string.trend_summary, getString(titleRes), trend, latestValue, unit);
        TextView summary = createLabel(14, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, summaryText);
        summary.setPadding(0, toPx(12), 0, toPx(12));
        contentLayout.addView(summary);
        if (solarMode) {
            // Only solar mode adds a bold unit heading above each chart.
            TextView unitLabel = createLabel(14, Gravity.START, getString(R.string.trend_unit, getString(titleRes), unit));
            unitLabel.setTypeface(null, Typeface.BOLD);
            unitLabel.setPadding(toPx(4), 0, 0, toPx(6));
            contentLayout.addView(unitLabel);
        }

        // The chart receives the whole window, not just the last hour. Its height is 180 dp in
        // solar mode and 240 dp otherwise.
        View chart = new TrendChartView(requireContext(), sectionKind, rangePoints, nowActual);
        chart.setId(sectionKind == 1 ? R.id.trend_bz_chart : sectionKind == 2 ? R.id.trend_tec_chart : R.id.trend_kp_chart);
        contentLayout.addView(chart, new LinearLayout.LayoutParams(-1, toPx(solarMode ? 180 : 240)));
    }

    /**
     * Scales density-independent pixels by the screen density and rounds the result, so 16 dp at
     * density 2.75 gives 44 px.
     */
    public final int toPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override
    public final void onStart() {
        super.onStart();
        AppUtils.styleDialogWindow(getDialog());
        int id = ++requestCount;
        // The handle is kept in a field so that onStop can cancel it alongside the future.
        CancellableRequest cr = new CancellableRequest();
        loadHandle = cr;
        if (cloudMode) {
            // Cloud mode reads its location from arguments that show() never sets.
            // requireArguments throws if the dialog has no arguments.
            boolean valid = requireArguments().getBoolean("valid_location");
            double lat = requireArguments().getDouble("latitude");
            double lon = requireArguments().getDouble("longitude");
            loadTask = loadPool.submit(new SessionTask(this, cr, valid, lat, lon, id));
        } else {
            loadTask = loadPool.submit(new ScopedIntTask(this, cr, id));
        }
    }

    @Override
    public final void onStop() {
        // Bumping the counter here makes the id held by the running task outdated even before it
        // is cancelled.
        ++requestCount;
        // cancel(true) also interrupts the worker thread if the task has already started.
        if (loadTask != null) loadTask.cancel(true);
        if (loadHandle != null) loadHandle.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    public final TextView createLabel(int sp, int gravity, String text) {
        TextView label = new TextView(requireContext());
        label.setText(text);
        // Every label gets the same light blue-grey text colour.
        label.setTextColor(Color.rgb(210, 218, 229));
        label.setTextSize(sp);
        label.setGravity(gravity);
        return label;
    }
}
