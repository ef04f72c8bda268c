package app.aurora;

import android.widget.RadioGroup;

/**
 * When the radio selection changes, saves the settings again from the current
 * slider and switch values of the owning {@link SettingsFragment2}, provided the
 * Ovation feature check passes.
 *
 * @see SettingsFragment2
 */
    public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
        public final SettingsFragment2 fragment;

        public RadioChangeListener(SettingsFragment2 fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the Ovation feature is checked, whichever radio button changed. If the check
            // fails, nothing is saved.
            if (!SettingsFragment2.ensureUnlocked(fragment, "com.example.auroraalerts.ovation")) {
                return;
            }
            SettingsFragment2 same = fragment;
            // Every bar and switch value currently shown is saved again, not just the radio
            // choice. The last argument is always false here.
            same.saveSettings(
                    same.ovationBar.getProgress(),
                    same.kpBar.getProgress(),
                    same.speedBar.getProgress(),
                    same.bzBar.getProgress(),
                    same.densityBar.getProgress(),
                    same.btBar.getProgress(),
                    same.ovationSwitch.isChecked(),
                    same.kpSwitch.isChecked(),
                    same.solarSwitch.isChecked(),
                    false);
        }
    }
