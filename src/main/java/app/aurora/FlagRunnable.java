/*
 * Runs on a ShortNotificationDialog and dismisses it, reporting false when mode is 0 and true for
 * any other mode.
 */
package app.aurora;

public final class FlagRunnable implements Runnable {

    public final int mode;

    public final ShortNotificationDialog target;

    public FlagRunnable(ShortNotificationDialog notificationActivity, int i) {
        this.mode = i;
        this.target = notificationActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.dismissWithResult(false);
                break;
            default:
                this.target.dismissWithResult(true);
                break;
        }
    }
}
