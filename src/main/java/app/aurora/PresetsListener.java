/*
 * One object serves as both fragment-result listener and observer for AlertPresetsActivity.
 * Fragment results carry an "action" string: apply starts the purchase flow, discard clears the
 * ready flag and closes, and pro opens the paywall unless everything is already unlocked. Any
 * other or missing action does nothing. When the observed data changes, the screen closes if its
 * state is dirty and refreshes otherwise.
 */
package app.aurora;

import android.os.Bundle;

import com.welvabex.auroraalerts.AlertPresetsActivity;

public final class PresetsListener implements androidx.fragment.app.FragmentResultListener, androidx.lifecycle.Observer {
    public final AlertPresetsActivity activity;

    @Override
    public void onFragmentResult(final String s, final Bundle bundle) {
        final AlertPresetsActivity activity = this.activity;
        final String string = bundle.getString("action");
        if ("apply".equals(string)) {
            activity.state.launchPurchase(activity);
            return;
        }
        if ("discard".equals(string)) {
            activity.state.ready = false;
            activity.finish();
            return;
        }
        if ("pro".equals(string) && !AuroraWidgetHelper.hasAllUnlocked(activity)) {
            activity.startActivity(PaywallTracking.intentFor(activity, "alert_presets", "get_pro"));
        }
    }

    public PresetsListener(final AlertPresetsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(final Object o) {
        if (this.activity.state.dirty) {
            this.activity.finish();
        } else {
            this.activity.refreshUi();
        }
    }
}
