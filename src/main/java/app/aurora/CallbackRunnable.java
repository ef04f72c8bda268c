package app.aurora;

/**
 * Mode 0 dismisses the dialog with all three flags false; every other mode refreshes it.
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
                target.dismissDialog(false, false, false);
                return;
            default:
                target.refresh();

        }
    }
}
