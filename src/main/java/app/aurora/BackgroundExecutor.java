/*
 * Holds one shared single-thread ExecutorService, created when the class loads, so submitted tasks
 * run one at a time in submission order.
 */
package app.aurora;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundExecutor {
    public static final ExecutorService executor;

    static {
        ExecutorService singleThread = Executors.newSingleThreadExecutor();
        executor = singleThread;
        new AtomicBoolean();
    }
}
