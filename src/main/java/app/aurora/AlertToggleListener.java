/*
 * Saves one alert switch's new state and then re-applies the fragment's settings. The kind value
 * picks the switch, the preference key and the feature id: 0 is Ovation, 1 is Kp, and any other
 * value is solar. Because of the short-circuit, ensureUnlocked is only called while that switch is
 * shown. When either check fails, nothing is stored and applySettings is not called.
 */
package app.aurora;

import android.widget.CompoundButton;

/**
 * Saves the Ovation, Kp and solar alert switches when they change and re-applies the
 * settings. A change is only handled while the switch is shown and the feature check
 * in {@link SettingsFragment2#ensureUnlocked} passes.
 *
 * @see SettingsFragment2
 */
public final class AlertToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment2 fragment;
    public final int kind;

    public AlertToggleListener(SettingsFragment2 fragment, int toggleKind) {
        this.fragment = fragment;
        kind = toggleKind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(kind) {
            case 0: if (fragment.ovationSwitch.isShown() &&
                    SettingsFragment2.ensureUnlocked(fragment, "com.example.auroraalerts.ovation")) {
                // Keep this order: initState, then getInstance, then the static setBooleanPref,
                // and only then applySettings, so the stored value is already in place when
                // settings are re-applied. The return value of getInstance is discarded, so the
                // call matters only for its effect.
                SettingsSync.initState(fragment.requireContext());
                AppPrefs.getInstance(fragment.getActivity());
                AppPrefs.setBooleanPref("OvationChecked", Boolean.valueOf(isChecked));
                fragment.applySettings();
            }
            return ;
            case 1: if (fragment.kpSwitch.isShown() &&
                    SettingsFragment2.ensureUnlocked(fragment, "com.example.auroraalerts.kp")) {
                SettingsSync.initState(fragment.requireContext());
                AppPrefs.getInstance(fragment.getActivity());
                AppPrefs.setBooleanPref("KpChecked", Boolean.valueOf(isChecked));
                fragment.applySettings();
            }
            return ;
            default: if (fragment.solarSwitch.isShown() &&
                    SettingsFragment2.ensureUnlocked(fragment, "com.example.auroraalerts.solar")) {
                SettingsSync.initState(fragment.requireContext());
                AppPrefs.getInstance(fragment.getActivity());
                AppPrefs.setBooleanPref("SolarChecked", Boolean.valueOf(isChecked));
                fragment.applySettings();
            }
            return ;
        }

    }
}
