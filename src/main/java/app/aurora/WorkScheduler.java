package app.aurora;

import android.util.Log;

import app.dispatch.DispatchRunnable;
import app.dispatch.HttpClient;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WorkScheduler {
    public static final AtomicBoolean schedulerWarned = new AtomicBoolean();
    public static final HttpClient unavailableLogger = new HttpClient(29);

    /**
     * Warns at most once per process. compareAndSet lets only one of several concurrent callers
     * log, and a RuntimeException from logging is swallowed.
     */
    public static void logSchedulerUnavailable() {
        if (schedulerWarned.compareAndSet(false, true)) {
            try {
                unavailableLogger.getClass();
                Log.w("AuroraWork", "background_scheduler_unavailable");
            } catch (RuntimeException e) {
            }
        }
    }

    public static void attachWorkListener(v0.D_2 work) {
        t.l_2 target = (t.l_2) work.a;
        DispatchRunnable runnable = new DispatchRunnable(target, 20);
        h0.c_2 executor = new h0.c_2(0);
        target.o.a(runnable, executor);
    }
}
