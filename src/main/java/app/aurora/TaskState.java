package app.aurora;

import java.util.concurrent.Future;

/**
 * cancelled is volatile, so writes from one thread are visible to readers on others without
 * locking.
 */
public final class TaskState {
    public volatile boolean cancelled;
    public Future<?> future;
    public final J0.B_2 client = new J0.B_2();
}
