package app.aurora;

/**
 * Mode 0 dismisses the dialog with all three flags false (DialogFragment.dismiss); every other mode is the
 * timed dismiss, which may run after the state was saved (dismissAllowingStateLoss).
 */
public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final InfoDialogFragment target;
    public CallbackRunnable(InfoDialogFragment target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                target.dismiss();
                return;
            default:
                target.dismissAllowingStateLoss();

        }
    }
}
