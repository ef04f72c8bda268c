/*
 * Lets the user pick start and end times for a notification window, kept as minute counts where -1
 * means unset. Each time is chosen in a child TimePickerFragment, which converts the picked local
 * time with ScheduleUtils.localToUtcMinutes. It sends the value back as the
 * "notification-time-result" fragment result, which is received by the ResultListener registered
 * in onCreate. Initial values come from saved instance state, or else from the stored schedule.
 * updateLabels redraws the button texts, the save button state and the hint from the two fields.
 * The views are built in code and released in onDestroyView.
 */
package app.aurora;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.R;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationWindowDialog extends DialogFragment {
    /**
     * -1 marks an unset time. Set values use the minute form that ScheduleUtils.formatMinutes
     * turns back into local text.
     */
    public int startMinute = -1;
    public int endMinute = -1;
    public TextView hintText;
    public AppCompatButton startButton;
    public AppCompatButton endButton;
    public AppCompatButton saveButton;
    public ImageButton closeButton;

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // A missing or negative minute opens the picker at the current local time.
            int totalMinutes = requireArguments().getInt("minute", -1);
            int hour;
            int minute;
            if (totalMinutes < 0) {
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            } else {
                // Relies on formatMinutes returning text such as "07:30", which splits into hour 7
                // and minute 30.
                String[] timeParts = ScheduleUtils.formatMinutes(
                        totalMinutes, TimeZone.getDefault()).split(":");
                hour = Integer.parseInt(timeParts[0]);
                minute = Integer.parseInt(timeParts[1]);
            }
            Dialog dialog = ScheduleUtils.createTimePickerDialog(
                    requireContext(), this, hour, minute,
                    DateFormat.is24HourFormat(requireContext()));
            // The same start flag that picks the title here is echoed back in the result, so the
            // parent knows which field to update.
            boolean isStart = requireArguments().getBoolean("start");
            dialog.setTitle(isStart
                    ? R.string.notifications_window_start
                    : R.string.notifications_window_end);
            return dialog;
        }

        @Override
        public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The result is dropped when the picker is detached or its parent manager has already
            // saved state.
            if (!isAdded() || getParentFragmentManager().isStateSaved()) {
                return;
            }
            Bundle result = new Bundle();
            result.putBoolean("start", requireArguments().getBoolean("start"));
            result.putInt("minute",
                    ScheduleUtils.localToUtcMinutes(hourOfDay, minute, TimeZone.getDefault()));
            getParentFragmentManager().setFragmentResult("notification-time-result", result);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        // The dialog is built entirely in code on a plain Dialog, with no layout resource.
        dialog.requestWindowFeature(1);

        HeightLimitedLayout panel = new HeightLimitedLayout(context, 2);
        panel.setOrientation(1);
        panel.setBackground(AppUtils.createCardBackground(context));
        int padding = AppUtils.dpToPx(context, 20);
        panel.setPadding(padding, padding, padding, padding);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(1);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.notifications_window_title);
        titleText.setTextColor(-1);
        titleText.setTextSize(20.0f);
        titleText.setTypeface(null, 1);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(16);
        titleRow.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        closeButton = new ImageButton(context);
        closeButton.setId(R.id.notifications_window_close);
        closeButton.setImageResource(R.drawable.ic_short_window);
        closeButton.setBackgroundColor(0);
        int closePadding = AppUtils.dpToPx(context, 12);
        closeButton.setPadding(closePadding, closePadding, closePadding, closePadding);
        titleRow.addView(closeButton, new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48)));
        content.addView(titleRow);

        // Each button gets its own DialogAction with a distinct index, and the ids let the views
        // be found again by those ids.
        startButton = AppUtils.createActionButton(context, new DialogAction(this, 0));
        startButton.setId(R.id.notifications_window_start_button);
        endButton = AppUtils.createActionButton(context, new DialogAction(this, 1));
        endButton.setId(R.id.notifications_window_end_button);
        AppCompatButton[] buttons = new AppCompatButton[]{startButton, endButton};
        // Start and end buttons fill the width, with a 12 dp gap above each.
        for (int i = 0; i < 2; i++) {
            AppCompatButton button = buttons[i];
            LinearLayout.LayoutParams paramsLp =
                    new LinearLayout.LayoutParams(-1, -2);
            paramsLp.topMargin = AppUtils.dpToPx(context, 12);
            content.addView(button, paramsLp);
        }

        hintText = new TextView(context);
        hintText.setId(R.id.notifications_window_hint);
        hintText.setTextColor(-4400660);
        hintText.setTextSize(14.0f);
        hintText.setPadding(0, AppUtils.dpToPx(context, 12), 0, 0);
        content.addView(hintText);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // Zero height plus weight 1 lets the scroll area take only the remaining space, so the
        // action row below stays visible on short screens.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        LinearLayout actions = new LinearLayout(context);
        actions.setPadding(0, AppUtils.dpToPx(context, 16), 0, 0);
        AppCompatButton cancel = AppUtils.createActionButton(context, new DialogAction(this, 2));
        cancel.setId(R.id.notifications_window_cancel);
        cancel.setText(android.R.string.cancel);
        saveButton = AppUtils.createActionButton(context, new DialogAction(this, 3));
        saveButton.setId(R.id.notifications_window_save);
        saveButton.setText(R.string.save);

        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(0, -2, 1.0f);
        cancelParams.setMarginEnd(AppUtils.dpToPx(context, 8));
        actions.addView(cancel, cancelParams);
        actions.addView(saveButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        panel.addView(actions);

        dialog.setContentView(panel);
        // The new views are filled from the current minute fields before the dialog is returned.
        updateLabels();
        return dialog;
    }

    public final void showTimePicker(boolean isStart) {
        // The child fragment manager is used so the picker's result reaches the listener
        // registered on it in onCreate.
        FragmentManager fragmentManager = getChildFragmentManager();
        // A picker already present under the tag, for example after a double tap, blocks a second
        // one.
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag("notification-time-picker") != null) {
            return;
        }
        TimePickerFragment picker = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("start", isStart);
        // The current value is passed along so the picker opens at it; -1 makes it open at the
        // current time.
        args.putInt("minute", isStart ? startMinute : endMinute);
        picker.setArguments(args);
        picker.show(fragmentManager, "notification-time-picker");
    }

    public final void updateLabels() {
        // Returns early when the views do not exist, such as after onDestroyView.
        if (startButton == null) return;

        startButton.setText(getString(R.string.notifications_window_start) +
                "  " + (startMinute < 0
                ? "—" : ScheduleUtils.formatMinutes(startMinute, TimeZone.getDefault())));
        AppCompatButton appCompatButton = endButton;
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.notifications_window_end));
        sb.append("  ");
        sb.append((endMinute >= 0)
                ? ScheduleUtils.formatMinutes(endMinute, TimeZone.getDefault()) : "—");
        appCompatButton.setText(sb.toString());

        // Save is enabled only when both times are set; otherwise it is dimmed to 45% alpha.
        boolean hasStart = startMinute >= 0;
        boolean hasEnd = endMinute >= 0;
        boolean valid = hasStart && hasEnd;
        saveButton.setEnabled(valid);
        saveButton.setAlpha(valid ? 1.0f : 0.45f);
        TimeRange4 range = valid ? TimeRange4.fromValues(
                startMinute, endMinute) : null;

        // The range is built only when both ends are set, so an unset time never counts as short.
        boolean short2 = range != null && range.isShort();
        ShortNotificationDialog.bindPromoView(closeButton, range, getChildFragmentManager());
        // The hint shows when a time is unset, when start equals end, or when the range is short.
        // For example, start 600 and end 600 gives a valid range, so the hint appears with the
        // normal text unless isShort is true.
        hintText.setVisibility(!valid || startMinute == endMinute || short2 ? 0 : 8);
        hintText.setTextColor(short2 ? -11930 : -4400660);
        hintText.setText(!valid
                ? R.string.notifications_window_unspecified_hint
                : short2
                ? R.string.notifications_window_short_warning
                : R.string.notifications_window_normal_hint);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        TimeRange4 taskRange =
                ScheduleUtils.loadSchedule(requireContext());
        // After recreation, the saved values win over the stored schedule, so unsaved picks
        // survive rotation. On first creation, a missing schedule leaves both ends at -1.
        startMinute = bundle != null
                ? bundle.getInt("start", -1) : (taskRange == null
                ? -1 : taskRange.start);
        endMinute = bundle != null
                ? bundle.getInt("end", -1) : (taskRange == null
                ? -1 : taskRange.end);
        // Both listeners are tied to this fragment's lifecycle, so a result is delivered only
        // while it is at least started.
        getChildFragmentManager().setFragmentResultListener(
                "notification-time-result", this, new ResultListener(this, 0));
        getChildFragmentManager().setFragmentResultListener(
                "short-notification-window-result", this, new ResultListener(this, 1));
    }

    @Override
    public final void onDestroyView() {
        // Dropping the view references releases the destroyed views. updateLabels checks
        // startButton for this case.
        saveButton = null;
        endButton = null;
        startButton = null;
        hintText = null;
        closeButton = null;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Uses the same keys that onCreate reads back.
        bundle.putInt("start", startMinute);
        bundle.putInt("end", endMinute);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // DialogFragment shows its dialog in super.onStart, so the window is styled after that
        // call.
        AppUtils.styleDialogWindow(requireDialog());
    }
}
