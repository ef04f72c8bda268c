/*
 * Runs a task only if a session exists, analytics is enabled and the shared stateVersion still
 * equals the token captured at scheduling. Any exception from these checks or from the task is
 * swallowed, and a warning is logged only while analytics is enabled.
 */
package app.aurora;

import android.util.Log;

public final class LocalOperationRunnable implements Runnable {
    public final AnalyticsManager cache;
    public final long token;
    public final ThrowingTask task;

    public LocalOperationRunnable(final AnalyticsManager cache, final long token, final ThrowingTask task) {
        this.cache = cache;
        this.token = token;
        this.task = task;
    }

    @Override
    public void run() {
        final AnalyticsManager cache = this.cache;
        final long token = this.token;
        final ThrowingTask task = this.task;
        try {
            // Skip the task once the state it was scheduled for has changed.
            if (cache.session == null || !AnalyticsManager.isEnabled() || token != AuroraWidgetHelper.stateVersion) {
                return;
            }
            task.run();
        } catch (final Exception ignored) {
            if (AnalyticsManager.isEnabled()) {
                Log.w("AuroraEvents", "local_operation_failed");
            }
        }
    }
}
