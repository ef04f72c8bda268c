/*
 * Routes clicks on the alert presets screen by mode. Mode 0 asks the activity to exit. Mode 1
 * opens the paywall, tagged with the "alert_presets" and "get_pro" strings. Any other mode starts
 * a purchase through the activity's state.
 */
package app.aurora;

import android.view.View;

import com.welvabex.auroraalerts.AlertPresetsActivity;

public final class AlertPresetClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertPresetsActivity activity;
    public AlertPresetClickListener(AlertPresetsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlertPresetsActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.onExitRequested();
                return;
            case 1:
                // The paywall opens only while something is still locked, so an already unlocked
                // user gets no reaction from this button.
                if (!AuroraWidgetHelper.hasAllUnlocked(activity)) {
                    activity.startActivity(PaywallTracking.intentFor(activity, "alert_presets", "get_pro"));
                }
                return;
            default:
                activity.state.launchPurchase(activity);
        }
    }
}
