package app.alerts.task;

import java.util.concurrent.Callable;

import app.aurora.AnalyticsManager;

/**
 * Runs on AnalyticsManager's executor (kind 1): hands back the uploader once the queued set-up
 * work before it has run; null while analytics is off.
 */
public final class LoadTask implements Callable {
    public final AnalyticsManager manager;
    public final int kind;

    public LoadTask(AnalyticsManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public Object call() {
        manager.init();
        return manager.api;
    }
}
