package app.aurora;

/**
 * Mode 0 resets the dialog unconditionally (no client to look up a stored answer). Other modes
 * close it after the thank-you face, only while the fragment is still added.
 */
public final class DeferredRefreshTask implements Runnable {
    public final int mode;
    public final RatingDialogFragment fragment;

    public DeferredRefreshTask(RatingDialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.fragment.resetState();
                return;
            default:
                RatingDialogFragment fragment = this.fragment;
                if (fragment.isAdded()) {
                    fragment.dismissAllowingStateLoss();
                    return;
                }
                return;
        }
    }
}
