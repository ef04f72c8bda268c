package app.aurora;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final NotificationFragment target;

    public DeferredRunnable(final NotificationFragment target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 refreshes the content. Every other kind runs a full rebuild with all flags false.
        switch (this.kind) {
            case 0: {
                this.target.refreshContent();
                return;
            }
            default: {
                this.target.rebuild(false, false, false);
                return;
            }
        }
    }
}
