package app.aurora;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * cancelled is volatile, so writes from one thread are visible to readers on others without
 * locking.
 */
public final class TaskState {
    public volatile boolean cancelled;
    public Future<?> future;
    /**
     * Runs the fetch on the calling thread (the job's worker), so WidgetUpdateTask posts its result
     * only after the fetch has ended and an exception thrown by it reaches WidgetUpdateTask.
     */
    public final Executor client = Runnable::run;
}
