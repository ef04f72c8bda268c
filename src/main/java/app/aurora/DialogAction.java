/*
 * Runnable bound to a NotificationWindowDialog whose action code picks a step: 0 and 1 open the
 * time picker with true and false, 2 dismisses, and any other code validates the chosen start and
 * end minutes.
 */
package app.aurora;

public final class DialogAction implements Runnable {
    public final int action;
    public final NotificationWindowDialog fragment;

    public DialogAction(NotificationWindowDialog fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                fragment.showTimePicker(true);
                return;
            case 1:
                fragment.showTimePicker(false);
                return;
            case 2:
                fragment.dismiss();
                return;
            default:
                // A null range does nothing and leaves the dialog open. A short range opens
                // ShortNotificationDialog as a child without saving or dismissing; otherwise the
                // schedule is saved and the dialog closed.
                TimeRange4 range = TimeRange4.fromValues(fragment.startMinute, fragment.endMinute);
                if (range != null) {
                    if (range.isShort()) {
                        ShortNotificationDialog.show(fragment.getChildFragmentManager(), fragment.startMinute, fragment.endMinute);
                    } else {
                        ScheduleUtils.saveSchedule(fragment.requireContext(), fragment.startMinute, fragment.endMinute);
                        fragment.dismiss();
                    }
                }

        }
    }
}
