/*
 * Lets one of two actions on an AlertSetupDialog be posted as a Runnable. The kind fixed at
 * construction picks which action runs.
 */
package app.aurora;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final AlertSetupDialog target;

    public DeferredRunnable(final AlertSetupDialog target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 refreshes the content. Every other kind opens the daily notification window.
        switch (this.kind) {
            case 0: {
                this.target.refreshContent();
                return;
            }
            default: {
                androidx.fragment.app.FragmentManager fm = this.target.getParentFragmentManager();
                // Fragment transactions committed after state is saved throw. The tag check stops
                // a repeated post from stacking a second dialog.
                if (!fm.isStateSaved() && fm.findFragmentByTag("notification-times") == null) {
                    new NotificationWindowDialog().show(fm, "notification-times");
                }
                return;
            }
        }
    }
}
