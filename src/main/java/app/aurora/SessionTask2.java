/*
 * Task run with an event time and an elapsed time; kind picks the step. Kind 0 folds a pending tap
 * into screen time and starts a "normal" session. Kind 1 closes the current screen and may run an
 * upload task directly. Any other kind only starts a session.
 */
package app.aurora;

import java.io.IOException;

import org.json.JSONException;

public final class SessionTask2 implements ThrowingTask {
    public final int kind;
    public final long eventTime;
    public final long elapsedTime;
    public final AnalyticsManager manager;

    public SessionTask2(AnalyticsManager manager, long eventTime, long elapsedTime, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.eventTime = eventTime;
        this.elapsedTime = elapsedTime;
    }

    @Override
    public final void run() throws IOException, JSONException {
        switch (this.kind) {
            case 0: {
                AnalyticsManager manager = this.manager;
                AnalyticsTracker tracker = manager.session;
                long eventTime = this.eventTime;
                // A pending tap (lastTapTime >= 0) adds its elapsed time to screenEnterTime unless
                // the screen is "other", clamped at zero; e.g. a tap at 1000 and an event at 1800
                // add 800.
                if (tracker.lastTapTime >= 0) {
                    if (!"other".equals(tracker.currentScreen)) {
                        tracker.screenEnterTime += Math.max(0, eventTime - tracker.lastTapTime);
                    }
                    tracker.lastTapTime = -1;
                }
                manager.startSession("normal", eventTime, this.elapsedTime);
                return;
            }
            case 1: {
                AnalyticsManager manager = this.manager;
                String screenName = (String) manager.screenName.getAndSet("navigation");
                AnalyticsTracker tracker = manager.session;
                // A previous value of "navigation" is reported as "background".
                String screen = "navigation".equals(screenName) ? "background" : screenName;
                if (tracker.enabled) {
                    long eventTime = this.eventTime;
                    long lastTapTime = tracker.lastTapTime;
                    // The leave time is the earlier of the event and a pending tap, e.g. a tap at
                    // 1500 and an event at 1800 give 1500.
                    long leaveTime = lastTapTime >= 0 ? Math.min(eventTime, lastTapTime) : eventTime;
                    tracker.sendScreenLeave(screen, leaveTime, this.elapsedTime);
                    tracker.currentScreen = "other";
                    tracker.source = "other";
                    tracker.enabled = false;
                    tracker.lastEventTime = leaveTime;
                    tracker.lastTapTime = -1;
                }
                if (AnalyticsManager.isEnabled()) {
                    EventClient task = new EventClient(manager, 1);
                    // Runs the task inline only while no scheduler warning has been raised; a
                    // RuntimeException logs that the scheduler is unavailable instead of
                    // propagating.
                    if (!WorkScheduler.schedulerWarned.get()) {
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            WorkScheduler.logSchedulerUnavailable();
                        }
                    }
                }
                return;
            }
            default:
                this.manager.startSession("normal", this.eventTime, this.elapsedTime);
                return;
        }
    }
}
