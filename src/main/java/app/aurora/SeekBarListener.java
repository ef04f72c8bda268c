/*
 * Serves two kinds of seek bar. Kind 0 wraps another listener for an AlertGradientSeekBar and
 * forwards its three callbacks. It reports a change as from the user when either the real flag or
 * the bar's forceFromUser is set. Any other kind controls the app text size in a SettingsFragment:
 * each change updates the percent label in the target TextView. The value is saved to shared
 * preferences and the activity recreated on release, or on a user change made without touch, such
 * as from keys.
 */
package app.aurora;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.AlertGradientSeekBar;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    /**
     * Typed by kind: for kind 0 owner is an AlertGradientSeekBar and target the wrapped listener,
     * otherwise a SettingsFragment and the label TextView.
     */
    public final Object owner;
    public final Object target;

    public SeekBarListener(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    private final void onBarUpdated(SeekBar seekBar) {
    }

    public final void applyTextPercent(int progress) {
        // Each seek bar step is 10 percent, starting at 100
        int percent = progress * 10 + 100;
        Fragment settingsFragment = (SettingsFragment) this.owner;
        // Nothing happens once the fragment is detached or when the percent equals the stored
        // value, so releasing at the current setting does not recreate the activity.
        if (settingsFragment.isAdded() && percent != NumberParser.getTextPercent(settingsFragment.requireContext())) {
            // The saved value is rounded to a multiple of 10 and clamped to 100..200; progress 13
            // gives 230, which is saved as 200.
            settingsFragment.requireContext().getSharedPreferences("FCMSharedPref", 0).edit().putInt("app_text_percent", Math.max(100, Math.min(200, Math.round(percent / 10.0f) * 10))).apply();
            // Recreating the activity applies the new text size.
            settingsFragment.requireActivity().recreate();
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean userChange;
        switch (this.kind) {
            case 0:
                AlertGradientSeekBar alertGradientSeekBar = (AlertGradientSeekBar) this.owner;
                userChange = false;
                if (fromUser || alertGradientSeekBar.forceFromUser) {
                    userChange = true;
                }
                ((SeekBar.OnSeekBarChangeListener) this.target).onProgressChanged(seekBar, progress, userChange);
                return;
            default:
                int intValue = progress * 10 + 100;
                ((TextView) this.target).setText(((SettingsFragment) this.owner).getString(2131952309, Integer.valueOf(intValue)));
                // While the thumb is being dragged only the label changes; the value is applied in
                // onStopTrackingTouch.
                if (fromUser && !seekBar.isPressed()) {
                    applyTextPercent(progress);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                ((SeekBar.OnSeekBarChangeListener) this.target).onStartTrackingTouch(seekBar);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                ((SeekBar.OnSeekBarChangeListener) this.target).onStopTrackingTouch(seekBar);
                return;
            default:
                // Applies the final position once the user lets go.
                applyTextPercent(seekBar.getProgress());
                return;
        }
    }
}
