/*
 * Runs one widget update step: it hands a BackgroundTask to the updater's client, then posts a
 * TaskRunnable to the main looper. The TaskRunnable gets the job, start time, job parameters and a
 * shared one-element flag. If execute throws a RuntimeException, the flag is set to true before
 * posting.
 */
package app.aurora;

import android.app.job.JobParameters;
import android.os.Handler;
import android.os.Looper;

import com.welvabex.auroraalerts.AuroraWidgetJob;

import app.alerts.task.BackgroundTask;

public final class WidgetUpdateTask implements Runnable {
    public final AuroraWidgetJob job;
    public final long startTime;
    public final JobParameters params;
    public final TaskState updater;

    public WidgetUpdateTask(AuroraWidgetJob job, TaskState updater, long startTime, JobParameters params) {
        this.job = job;
        this.updater = updater;
        this.startTime = startTime;
        this.params = params;
    }

    @Override
    public final void run() {
        TaskState updater = this.updater;
        Object lock = AuroraWidgetJob.lock;
        AuroraWidgetJob job = this.job;
        boolean[] hasData = {false};
        try {
            updater.client.execute(new BackgroundTask(3, job, hasData, updater));
        } catch (RuntimeException ignored) {
            hasData[0] = true;
        }
        // The flag travels as an array, so the posted TaskRunnable reads it later instead of
        // receiving a copied value.
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(job, updater, startTime, params, hasData));
    }
}
