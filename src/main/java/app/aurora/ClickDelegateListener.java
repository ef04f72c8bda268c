/*
 * Click handler that forwards a tap to its checkbox only when the product for that index is
 * unlocked, and otherwise explains that the feature is paid. Mode 0 serves SettingsFragment2 and
 * shows that fragment's purchase toast; any other mode serves AlertSetupDialog and shows a short
 * paid-feature toast. The fragment is cast without a check, so it must match the mode.
 */
package app.aurora;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.R;


public final class ClickDelegateListener implements View.OnClickListener {
    public final int mode;
    public final Fragment fragment;
    public final int index;
    public final CompoundButton button;

    public ClickDelegateListener(Fragment fragment, int index, CompoundButton checkBox, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.index = index;
        this.button = checkBox;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                SettingsFragment2 settingsFragment = (SettingsFragment2) this.fragment;
                if (AuroraWidgetHelper.isProductUnlocked(settingsFragment.requireContext(), KeyNames.productId(this.index))) {
                    // performClick toggles the compound button and notifies its change listener
                    // just as a direct tap would.
                    this.button.performClick();
                    return;
                } else {
                    settingsFragment.showPurchaseToast();
                    return;
                }
            }
            default: {
                AlertSetupDialog dialog = (AlertSetupDialog) this.fragment;
                if (AuroraWidgetHelper.isProductUnlocked(dialog.requireContext(), KeyNames.productId(this.index))) {
                    ((AppCompatCheckBox) this.button).performClick();
                    return;
                } else {
                    Toast.makeText(dialog.requireContext(), R.string.paid_feature, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }
}
