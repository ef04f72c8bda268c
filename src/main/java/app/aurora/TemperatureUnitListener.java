/*
 * Saves the temperature unit whenever the radio selection changes. tempCelsium becomes "1" in the
 * FCMSharedPref file when the tracked button is checked, and "0" for any other choice.
 */
package app.aurora;

import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class TemperatureUnitListener implements android.widget.RadioGroup.OnCheckedChangeListener {
    public final SettingsFragment fragment;
    public final RadioButton radioButton;

    public TemperatureUnitListener(final SettingsFragment fragment, final RadioButton radioButton) {
        this.fragment = fragment;
        this.radioButton = radioButton;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Only the tracked button's checked state decides; checkedId is not read.
        final boolean celsius = radioButton.isChecked();
        if (celsius) {
            // getInstance runs before AppPrefs.appContext is read, the same order used
            // elsewhere.
            AppPrefs.getInstance(fragment.getActivity());
            // Mode 0 is Context.MODE_PRIVATE, and apply writes to disk in the background.
            final SharedPreferences.Editor editor = AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).edit();
            editor.putString("tempCelsium", "1");
            editor.apply();
        } else {
            AppPrefs.getInstance(fragment.getActivity());
            final SharedPreferences.Editor editor = AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).edit();
            editor.putString("tempCelsium", "0");
            editor.apply();
        }
    }
}
