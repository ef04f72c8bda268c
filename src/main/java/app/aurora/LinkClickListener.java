/*
 * Handles taps on two links. The constructor used picks the mode: both take the same two
 * arguments, and only their order differs. Either way the tracker's pending refresh is cancelled
 * first. Mode 0 then shows the WSA-Enlil info dialog, while mode 1 launches the Enlil forecast
 * activity with the "charts" source.
 */
package app.aurora;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welvabex.auroraalerts.EnlilForecastActivity;

public final class LinkClickListener implements View.OnClickListener {
    public final int mode;
    public final ForecastViewModel tracker;
    public final AppCompatActivity activity;

    /**
     * The activity-first argument order selects mode 0, which shows the info dialog.
     */
    public LinkClickListener(AppCompatActivity activity, ForecastViewModel tracker) {
        this.mode = 0;
        this.activity = activity;
        this.tracker = tracker;
    }

    /**
     * The tracker-first argument order selects mode 1, which opens the Enlil activity.
     */
    public LinkClickListener(ForecastViewModel tracker, AppCompatActivity activity) {
        mode = 1;
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                ForecastViewModel tracker = this.tracker;
                tracker.cancelPendingRefresh();
                AppCompatActivity activity = this.activity;
                InfoDialogFragment.show(activity.getSupportFragmentManager(), "WSA-Enlil · NOAA", activity.getString(2131951733), true);
                break;
            }
            default: {
                ForecastViewModel tracker = this.tracker;
                tracker.cancelPendingRefresh();
                EnlilForecastActivity.launchFrom(this.activity, "charts");
            }
        }
    }
}
