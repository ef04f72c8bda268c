/*
 * Handles a time picked in a dialog for a settings fragment: kind 0 fills the start field, any
 * other kind the end field, then the time goes to onTimePicked labelled "start" or "end". Picks
 * that arrive after the fragment is detached or its view is gone are ignored.
 */
package app.aurora;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeChangeListener implements TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final SettingsFragment fragment;

    public TimeChangeListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (this.kind) {
            case 0:
                SettingsFragment fragment = this.fragment;
                if (fragment.isAdded() && fragment.getView() != null) {
                    String szMin = String.valueOf(minute);
                    // Only minutes are zero-padded: hour 9 with minute 5 shows as "9:05", 14 with
                    // 30 as "14:30".
                    if (szMin.length() == 1) {
                        szMin = "0".concat(szMin);
                    }
                    fragment.startText.setText(String.valueOf(hourOfDay) + ":" + szMin);
                    fragment.onTimePicked(hourOfDay, minute, "start");
                    return;
                }
                return;
            default:
                SettingsFragment endFragment = this.fragment;
                if (endFragment.isAdded() && endFragment.getView() != null) {
                    String szMinute = String.valueOf(minute);
                    if (szMinute.length() == 1) {
                        szMinute = "0".concat(szMinute);
                    }
                    endFragment.endText.setText(String.valueOf(hourOfDay) + ":" + szMinute);
                    endFragment.onTimePicked(hourOfDay, minute, "end");
                    return;
                }
                return;
        }
    }
}
