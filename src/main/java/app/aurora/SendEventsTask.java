package app.aurora;

/**
 * Queued on AnalyticsManager's executor when a direct send failed (kind 0): the stored events are
 * left to the background upload.
 */
public final class SendEventsTask implements ThrowingTask {
    public final AnalyticsManager manager;
    public final int kind;

    public SendEventsTask(AnalyticsManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.flushPending();
    }
}
