/*
 * Finds the checked radio id in valueCodes and takes the language tag at the same index, which
 * requires the two arrays to line up. It saves the tag as "app_language" in the FCMSharedPref
 * preferences and then applies the locale. An id that is not in valueCodes changes nothing, and
 * only the first match counts.
 */
package app.aurora;

import android.content.Context;
import android.widget.RadioGroup;

public final class LanguageChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final int[] valueCodes;
    public final String[] languageTags;
    public final SettingsFragment owner;

    public LanguageChangeListener(SettingsFragment owner, int[] valueCodes, String[] languageTags) {
        this.owner = owner;
        this.valueCodes = valueCodes;
        this.languageTags = languageTags;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < valueCodes.length; i++) {
            if (valueCodes[i] == checkedId) {
                Context context = owner.requireContext();
                String tag = languageTags[i];
                context.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE).edit().putString("app_language", tag).apply();
                ScheduleUtils.applyLocale(context);
                return;
            }
        }
    }
}
