/*
 * Holds loader state for one screen and stops its BackgroundLoader when the ViewModel is cleared.
 * It marks the loader cancelled, drops its pending timeout callback, disposes its pending tasks
 * and interrupts any running future.
 */
package app.aurora;

import java.util.concurrent.Future;

public final class AsyncViewModel extends androidx.lifecycle.ViewModel {
    public DateRange refresher;
    public String key;
    public int retries;
    public boolean loaded;
    public BackgroundLoader poller;
    public SubscriptionPeriod loader;

    @Override
    public final void onCleared() {
        BackgroundLoader runnable = this.poller;
        if (runnable != null) {
            runnable.cancelled = true;
            runnable.handler.removeCallbacks(runnable.timeoutTask);
            runnable.pendingTasks.dispose();
            Future<?> future = runnable.future;
            if (future != null) {
                future.cancel(true);
            }
        }
    }
}
