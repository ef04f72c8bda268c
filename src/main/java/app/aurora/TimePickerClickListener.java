package app.aurora;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * OK button of the time picker dialog built by ScheduleUtils.createTimePickerDialog: hands the
 * picked hour and minute to the listener.
 */
public final class TimePickerClickListener implements DialogInterface.OnClickListener {
    public final TimePicker picker;
    public final TimePickerDialog.OnTimeSetListener listener;

    public TimePickerClickListener(TimePicker picker, TimePickerDialog.OnTimeSetListener listener) {
        this.picker = picker;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The picker keeps typed text uncommitted until focus leaves it.
        picker.clearFocus();
        listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
    }
}
