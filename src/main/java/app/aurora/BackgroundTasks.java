/*
 * Keeps one shared single-thread executor, so every task submitted through runInBackground runs
 * one at a time, in submission order.
 */
package app.aurora;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.constraints.TaskRunnable;

public abstract class BackgroundTasks {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void runInBackground(String name, String value) {
        executor.execute(new TaskRunnable(14, name, value));
    }
}
