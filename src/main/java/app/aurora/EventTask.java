/*
 * Runs one of three background jobs chosen by kind: 0 and 1 act on an AnalyticsManager, and every
 * other kind trims a ReportSubmitter's report store. Kind 0 applies the analytics on or off
 * setting. When it is off, it clears stored events, drops the session and cancels two unique
 * WorkManager jobs; when it is on, it calls init. Kind 0 then posts a kind 1 task with the same
 * timestamp to the manager's handler. Kind 1 runs the registered listeners, resets screen state
 * and, when analytics is on, restarts session tracking and flushes pending events. Kinds 0 and 1
 * both stop early once AuroraWidgetHelper.stateVersion no longer equals their timestamp.
 */
package app.aurora;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.work.WorkManager;

public final class EventTask implements Runnable {
    public final int kind;
    /**
     * For kinds 0 and 1 this holds the state version the task was made for; for the trim job it is
     * the value passed to trim.
     */
    public final long timestamp;
    public final Application.ActivityLifecycleCallbacks target;

    public EventTask(long timestamp, AnalyticsManager analyticsManager, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.target = analyticsManager;
    }

    /**
     * Trim job: kind 2 is handled by the default branch of run.
     */
    public EventTask(ReportSubmitter auroraClient, long timestamp) {
        this.kind = 2;
        this.target = auroraClient;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final AnalyticsManager analyticsManager = (AnalyticsManager) this.target;
                final long taskTime = this.timestamp;
                // Tasks scheduled for an outdated state version are skipped.
                if (taskTime != AuroraWidgetHelper.stateVersion) {
                    return;
                }
                // getClass() throws NullPointerException when the target is null, before any state
                // changes.
                analyticsManager.getClass();
                try {
                    if (!AnalyticsManager.isEnabled()) {
                        // The store is created here when init has not yet made one, so clearing
                        // works in either case.
                        if (analyticsManager.storage == null) {
                            analyticsManager.storage = new EventStore(analyticsManager.context, analyticsManager.databaseName);
                        }
                        analyticsManager.storage.clearAll();
                        analyticsManager.session = null;
                        // The flag is read again before the second cancel, so a flag set during
                        // the first attempt also skips the second.
                        if (!WorkScheduler.schedulerWarned.get()) {
                            try {
                                WorkScheduler.attachWorkListener(WorkManager.getInstance(analyticsManager.context).cancelUniqueWork("aurora-app-events"));
                            } catch (RuntimeException e) {
                                WorkScheduler.logSchedulerUnavailable();
                            }
                        }
                        if (!WorkScheduler.schedulerWarned.get()) {
                            try {
                                WorkScheduler.attachWorkListener(WorkManager.getInstance(analyticsManager.context).cancelUniqueWork("aurora-app-events-recovery"));
                            } catch (RuntimeException e) {
                                WorkScheduler.logSchedulerUnavailable();
                            }
                        }
                    } else {
                        analyticsManager.init();
                    }
                } catch (Exception e) {
                    Log.w("AuroraEvents", "configuration_failed");
                }
                // Because the follow-up carries the same version, it is also dropped if the
                // version changes before it runs.
                analyticsManager.handler.post(new EventTask(taskTime, analyticsManager, 1));
                return;
            case 1:
                final AnalyticsManager analyticsManager2 = (AnalyticsManager) this.target;
                final long taskTime2 = this.timestamp;
                if (taskTime2 != AuroraWidgetHelper.stateVersion) {
                    return;
                }
                analyticsManager2.getClass();
                // The callbacks iterate over a copy, so the listener list can change while they
                // run.
                Iterator it = new ArrayList(analyticsManager2.listeners).iterator();
                while (it.hasNext()) {
                    ((Runnable) it.next()).run();
                }
                analyticsManager2.pendingScreen = null;
                analyticsManager2.pendingTitle = null;
                analyticsManager2.screenName.set("navigation");
                // The pending restart is removed even when analytics is off, so it cannot fire
                // after disabling.
                analyticsManager2.handler.removeCallbacks(analyticsManager2.sessionRestartTask);
                if (!AnalyticsManager.isEnabled()) {
                    return;
                }
                if (analyticsManager2.started && analyticsManager2.resumedActivity != null) {
                    final long elapsedRealtime = SystemClock.elapsedRealtime();
                    final long currentTimeMillis = System.currentTimeMillis();
                    analyticsManager2.enqueue(new SessionTask2(analyticsManager2, elapsedRealtime, currentTimeMillis, 2));
                    analyticsManager2.restartSessionTimer();
                    // The restart task is scheduled again 30000 ms (30 s) ahead.
                    analyticsManager2.handler.postDelayed(analyticsManager2.sessionRestartTask, 30000L);
                }
                final ReportSubmitter auroraClient = ReportSubmitter.instance;
                if (auroraClient != null) {
                    auroraClient.executor.execute(new ReviewStoreRunnable(auroraClient, 5));
                }
                // This line is reached only when analytics is on; the disabled case returned
                // earlier.
                analyticsManager2.flushPending();
                return;
            default:
                final ReportSubmitter auroraClient2 = (ReportSubmitter) this.target;
                long taskTime3 = this.timestamp;
                auroraClient2.getClass();
                // Trim failures are swallowed, so this job never throws.
                try {
                    auroraClient2.reportStore.trim(taskTime3);
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }
}
