package app.dispatch;

import android.os.SystemClock;

import app.aurora.AnalyticsManager;
import app.aurora.SessionTask2;

/**
 * AnalyticsManager's session restart (kind 3): 30 s after the app came to the foreground, or after
 * a screen change, the session is started again if the user is still in the app.
 */
public final class ResumeTask implements Runnable {
    public final Object target;
    public final int kind;

    public ResumeTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        AnalyticsManager manager = (AnalyticsManager) target;
        if (manager.started && manager.resumedActivity != null) {
            manager.enqueue(new SessionTask2(manager, SystemClock.elapsedRealtime(), System.currentTimeMillis(), 2));
        }
    }
}
