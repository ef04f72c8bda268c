/*
 * Does one of two jobs, chosen by the constructor used. The location-request form (kind 0) may
 * store a new current request in LocationChangeHelper and then runs a completion callback. The
 * dialog form (kind 1) fills a ForecastTrendDialog once a forecast arrives. It drops stale results
 * and results for a dialog that is not showing, and shows a status message when there is no list
 * or no usable point. Otherwise it adds a title, a subhead, a chart and a disclaimer, in that
 * order.
 */
package app.aurora;

import android.app.Dialog;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvabex.auroraalerts.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public final class ForecastDialogUpdater implements Runnable {
    public final int kind;
    public final Object data;
    public final int token;
    public final Object extra;
    /**
     * Holds the error flag for the dialog form and the success flag for the location-request form.
     */
    public final boolean showError;

    public ForecastDialogUpdater(ForecastTrendDialog dialog, int requestId, ParsedList forecast, boolean error) {
        kind = 1;
        data = dialog;
        token = requestId;
        extra = forecast;
        showError = error;
    }

    public ForecastDialogUpdater(boolean successful, int requestId, String[] request, Runnable completion) {
        kind = 0;
        showError = successful;
        token = requestId;
        data = request;
        extra = completion;
    }

    @Override
    public void run() {
        boolean showError = this.showError;
        Object extra = this.extra;
        int token = this.token;
        Object data = this.data;
        switch (kind) {
            case 0: {
                if (showError) {
                    // A request id of 0 marks the stored request as automatic; the array must hold
                    // at least two strings, which become the pair's two values.
                    boolean auto = token == 0;
                    String[] values = (String[]) data;
                    LocationChangeHelper.currentRequest = new StringPair2(auto, values[0], values[1]);
                }
                if (extra != null) {
                    ((Runnable) extra).run();
                }
                return;
            }
            default: {
                ForecastTrendDialog dialog = (ForecastTrendDialog) data;
                // A newer request changes requestCount, so results of an earlier request are
                // ignored; the dialog must also be added and currently showing.
                if (token != dialog.requestCount) {
                    return;
                }
                if (dialog.isAdded()) {
                    Dialog current = dialog.getDialog();
                    if (current == null || !current.isShowing()) {
                        return;
                    }
                } else {
                    return;
                }
                long now = System.currentTimeMillis();
                dialog.progressBar.setVisibility(8);
                dialog.contentLayout.removeAllViews();
                ParsedList result = (ParsedList) extra;
                if (result == null) {
                    // With no forecast list, the flag picks between the error message and the
                    // loading message.
                    dialog.statusText.setText(showError ? R.string.forecast_dialog_status_error : R.string.forecast_dialog_status_loading);
                    dialog.statusText.setVisibility(0);
                    return;
                }
                long debugTime;
                long dbgKp;
                // Points are kept in the window (now, endTime], where endTime comes from
                // ParsedList.nextDayAt3am in the default time zone.
                long endTime = ParsedList.nextDayAt3am(now, TimeZone.getDefault());
                ArrayList<DataPoint> points = new ArrayList<>();
                Iterator<DataPoint> iterator = result.entries.iterator();
                DataPoint nearest = null;
                while (iterator.hasNext()) {
                    DataPoint point = iterator.next();
                    debugTime = point.timestamp;
                    // The last reading in iteration order that is at most one hour old becomes the
                    // nearest value; a reading stamped exactly at now counts here, not in the
                    // window.
                    if (debugTime <= now && now - debugTime < 3600000L) {
                        nearest = point;
                    }
                    dbgKp = point.timestamp;
                    if (dbgKp > now && dbgKp <= endTime) {
                        points.add(point);
                    }
                }
                if (nearest != null) {
                    // The nearest value is re-stamped at now and put first, so the chart starts at
                    // the present; at 10:30, a 10:00 reading of 3 becomes (3, 10:30) ahead of the
                    // 11:00 point.
                    points.add(0, new DataPoint(nearest.value, now));
                }
                if (points.isEmpty()) {
                    dialog.statusText.setText(R.string.forecast_dialog_status_no_data);
                    dialog.statusText.setVisibility(0);
                    return;
                }
                dialog.statusText.setVisibility(8);
                TextView titleView = dialog.createLabel(14, 17, dialog.requireArguments().getString("location", ""));
                titleView.setPadding(0, dialog.toPx(10), 0, dialog.toPx(4));
                dialog.contentLayout.addView(titleView);
                String date = DateFormat.getMediumDateFormat(dialog.requireContext()).format(new Date(now));
                long nextDay = ParsedList.nextDayAt3am(now, TimeZone.getDefault());
                String time = DateFormat.getMediumDateFormat(dialog.requireContext()).format(new Date(nextDay));
                String time2 = DateFormat.getTimeFormat(dialog.requireContext()).format(new Date(nextDay));
                // The subhead gets today's medium date and the window end as date plus time,
                // joined by a comma.
                TextView subheadView = dialog.createLabel(12, 17, dialog.getString(R.string.forecast_dialog_subhead, date, time + ", " + time2));
                subheadView.setPadding(0, 0, 0, dialog.toPx(12));
                dialog.contentLayout.addView(subheadView);
                HistoryChartView chartView = new HistoryChartView(dialog.requireContext(), points, now);
                chartView.setId(R.id.forecast_info_chart);
                // The chart fills the width (-1 is MATCH_PARENT) and is 240 dp tall after toPx.
                dialog.contentLayout.addView(chartView, new LinearLayout.LayoutParams(-1, dialog.toPx(240)));
                TextView disclaimerView = dialog.createLabel(11, 17, dialog.getString(R.string.forecast_info_disclaimer));
                disclaimerView.setPadding(0, dialog.toPx(8), 0, 0);
                dialog.contentLayout.addView(disclaimerView);
            }
        }
    }
}
