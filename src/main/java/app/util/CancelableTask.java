/*
 * Runs a registered cancel action at most once. cancel sets canceled and cancelRunning under the
 * object's lock and runs the action outside it. It then clears cancelRunning and wakes threads
 * waiting on this object, including when the action throws.
 */
package app.util;

import app.aurora.BackgroundTask3;

import androidx.fragment.app.x_2;

import s0.u_2;

public final class CancelableTask {
    public boolean canceled;
    public boolean cancelRunning;
    public BackgroundTask3 onCancel;

    public final void cancel() {
        BackgroundTask3 task;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            cancelRunning = true;
            task = onCancel;
        }
        // With a non-null primary, only that runs; otherwise secondary's cancel runs before the
        // tertiary runnable.
        if (task != null) {
            try {
                x_2 fragmentTask = (x_2) task.primary;
                if (fragmentTask == null) {
                    ((u_2) task.secondary).cancel();
                    ((Runnable) task.tertiary).run();
                } else {
                    fragmentTask.run();
                }
            } catch (Throwable e) {
                // The flag is cleared and waiters are woken before the failure is rethrown, so
                // waiters are not left blocked.
                synchronized (this) {
                    cancelRunning = false;
                    notifyAll();
                }
                throw e;
            }
        }
        synchronized (this) {
            cancelRunning = false;
            notifyAll();
        }
    }
}
