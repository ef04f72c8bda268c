/*
 * One Runnable type runs one of three AlertsFragment actions, chosen by kind: 0 updates the empty
 * state, 1 schedules a refresh, and any other value refreshes the menu.
 */
package app.aurora;

public final class FragmentRunnable implements Runnable {
    public final int kind;
    public final AlertsFragment owner;

    public FragmentRunnable(AlertsFragment alertsFragment, int i) {
        this.kind = i;
        this.owner = alertsFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.updateEmptyState();
                return;
            case 1:
                this.owner.scheduleRefresh();
                return;
            default:
                AlertsFragment alertsFragment = this.owner;
                // The menu refresh is skipped when the fragment is detached or has no view, since
                // a posted runnable can run after either happens.
                if (alertsFragment.isAdded() && alertsFragment.getView() != null) {
                    alertsFragment.refreshMenu();
                    return;
                }
                return;
        }
    }
}
