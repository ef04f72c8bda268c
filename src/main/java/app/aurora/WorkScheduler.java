package app.aurora;

import android.util.Log;

import app.dispatch.DispatchRunnable;
import androidx.work.Operation;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WorkScheduler {
    public static final AtomicBoolean schedulerWarned = new AtomicBoolean();

    /**
     * Warns at most once per process. compareAndSet lets only one of several concurrent callers
     * log, and a RuntimeException from logging is swallowed.
     */
    public static void logSchedulerUnavailable() {
        if (schedulerWarned.compareAndSet(false, true)) {
            try {
                Log.w("AuroraWork", "background_scheduler_unavailable");
            } catch (RuntimeException e) {
            }
        }
    }

    public static void attachWorkListener(Operation work) {
        ListenableFuture<Operation.State.SUCCESS> target = work.getResult();
        DispatchRunnable runnable = new DispatchRunnable(target, 20);
        // Runs on the thread that completes the operation.
        target.addListener(runnable, Runnable::run);
    }
}
