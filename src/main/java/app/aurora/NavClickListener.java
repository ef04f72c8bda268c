/*
 * Handles taps on settings controls, chosen by action id: 0 shows a pro info dialog, 1 opens alert
 * presets, 2 opens the paywall tagged "alerts"/"get_pro", 3 opens the notification time dialog,
 * and any other id switches MainActivity's bottom navigation to the alerts tab. Each branch uses
 * the same fragment for its context, managers or host activity.
 */
package app.aurora;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.AlertPresetsActivity;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class NavClickListener implements View.OnClickListener {
    public final int actionId;
    public final SettingsFragment2 fragment;

    public NavClickListener(SettingsFragment2 f, int actionId) {
        this.actionId = actionId;
        this.fragment = f;
    }

    @Override
    public final void onClick(View v) {
        switch (this.actionId) {
            case 0:
                Fragment sf = this.fragment;
                // getParentFragmentManager and getString need an attached fragment, so a detached
                // one ignores the tap.
                if (sf.isAdded()) {
                    InfoDialogFragment.show(sf.getParentFragmentManager(), sf.getString(R.string.app_name), sf.getString(R.string.settings_banner_paywalled_pro), false);
                    return;
                }
                return;
            case 1:
                Fragment sf2 = this.fragment;
                sf2.startActivity(new Intent(sf2.requireContext(), (Class<?>) AlertPresetsActivity.class));
                return;
            case 2:
                Fragment sf3 = this.fragment;
                sf3.startActivity(PaywallTracking.intentFor(sf3.requireContext(), "alerts", "get_pro"));
                return;
            case 3:
                FragmentManager fm = this.fragment.getParentFragmentManager();
                // Shows the dialog only once.
                if (!fm.isStateSaved() && fm.findFragmentByTag("notification-times") == null) {
                    new NotificationWindowDialog().show(fm, "notification-times");
                    return;
                }
                return;
            default:
                ((MainActivity) this.fragment.requireActivity()).bottomNav.setSelectedItemId(R.id.tab_alerts);
                return;
        }
    }

}
