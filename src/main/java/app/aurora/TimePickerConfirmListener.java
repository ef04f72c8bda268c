/*
 * Dialog button handler that reads the hour and minute from a TimePicker and passes them to an
 * OnTimeSetListener.
 */
package app.aurora;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

public final class TimePickerConfirmListener implements DialogInterface.OnClickListener {
    public final TimePicker picker;
    public final TimePickerDialog.OnTimeSetListener listener;

    public TimePickerConfirmListener(TimePicker picker, TimePickerDialog.OnTimeSetListener listener) {
        this.picker = picker;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimePicker timePicker = this.picker;
        // Commit any value still being typed into the picker
        timePicker.clearFocus();
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        // getHour reports 0 to 23 even in 12-hour display, so 9 PM arrives as 21.
        this.listener.onTimeSet(timePicker, hour, minute);
    }
}
