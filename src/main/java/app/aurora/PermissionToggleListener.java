/*
 * Checked-change listener for per-alert switches that checks the purchase and the result of
 * SettingsSync.setRepeatSetting. Mode 0 serves SettingsFragment2 and other modes AlertSetupDialog.
 * Each returns at once while its screen flags that it is refreshing or rebuilding the controls, so
 * programmatic updates are not treated as user changes.
 */
package app.aurora;

import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.R;


public final class PermissionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Fragment fragment;
    public final int index;

    public PermissionToggleListener(int index, int mode, Fragment fragment) {
        this.mode = mode;
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0: {
                SettingsFragment2 settingsFragment = (SettingsFragment2) this.fragment;
                if (settingsFragment.refreshingCheckboxes) return;
                // For a locked alert the boxes are redrawn from stored state and the purchase
                // toast is shown; nothing is saved.
                if (!AuroraWidgetHelper.isProductUnlocked(settingsFragment.requireContext(), KeyNames.productId(this.index))) {
                    settingsFragment.refreshCheckboxes();
                    settingsFragment.showPurchaseToast();
                    return;
                }
                // A false result means the change was not stored, so the user is asked to allow
                // notifications and the boxes are redrawn.
                if (SettingsSync.setRepeatSetting(settingsFragment.requireContext(), this.index, isChecked)) return;
                Toast.makeText(settingsFragment.requireContext(), R.string.enable_notifications_in_system, Toast.LENGTH_SHORT).show();
                settingsFragment.refreshCheckboxes();
                return;
            }
            default: {
                AlertSetupDialog dialog = (AlertSetupDialog) this.fragment;
                if (dialog.rebuilding || !dialog.isAdded()) return;
                if (!AuroraWidgetHelper.isProductUnlocked(dialog.requireContext(), KeyNames.productId(this.index))) {
                    Toast.makeText(dialog.requireContext(), R.string.paid_feature, Toast.LENGTH_SHORT).show();
                } else if (!SettingsSync.setRepeatSetting(dialog.requireContext(), this.index, isChecked)) {
                    Toast.makeText(dialog.requireContext(), R.string.enable_notifications_in_system, Toast.LENGTH_SHORT).show();
                }
                // The dialog redraws its switches on every path, whether the change was stored,
                // refused or locked.
                dialog.updateSwitchStates();
                return;
            }
        }
    }
}
