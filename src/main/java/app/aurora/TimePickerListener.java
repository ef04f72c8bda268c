/*
 * Opens a time picker when its view is clicked. mode 0 edits the schedule start time and any other
 * value edits the end time. The dialog starts at the stored local hour and minute, reports to the
 * fragment's matching receiver, follows the device's 12/24-hour setting and can be cancelled.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;

public final class TimePickerListener implements View.OnClickListener {
    public final int mode;
    public final SettingsFragment fragment;

    public TimePickerListener(SettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                SettingsFragment fragment = this.fragment;
                // Index 0 is the hour and index 1 the minute, as passed to the dialog.
                // requireContext throws IllegalStateException if the fragment is not attached.
                int[] hourMinute = ScheduleUtils.getScheduleLocalHourMinute(fragment.requireContext(), true);
                AlertDialog dialog = ScheduleUtils.createTimePickerDialog(fragment.requireContext(), fragment.startReceiver, hourMinute[0], hourMinute[1], DateFormat.is24HourFormat(fragment.requireContext()));
                dialog.setCancelable(true);
                dialog.setTitle(fragment.getString(R.string.select_start_time));
                dialog.show();
            }
            default -> {
                SettingsFragment fragment = this.fragment;
                // false selects the end time, where the first branch passes true for the start
                // time.
                int[] hourMinute = ScheduleUtils.getScheduleLocalHourMinute(fragment.requireContext(), false);
                AlertDialog dialog = ScheduleUtils.createTimePickerDialog(fragment.requireContext(), fragment.endReceiver, hourMinute[0], hourMinute[1], DateFormat.is24HourFormat(fragment.requireContext()));
                dialog.setCancelable(true);
                dialog.setTitle(fragment.getString(R.string.select_end_time));
                dialog.show();
            }
        }
    }
}
