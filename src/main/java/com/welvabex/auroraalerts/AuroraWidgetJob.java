package com.welvabex.auroraalerts;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.aurora.AuroraWidgetHelper;
import app.aurora.SettingsUtils;
import app.aurora.TaskState;
import app.aurora.WidgetUpdateTask;

/**
 * Fetches the widget data in the background (WidgetUpdateTask → BackgroundTask kind 3: Kp, ovation
 * and clouds per widget location, the night Kp/cloud table, solar wind) and redraws the widgets.
 * One fetch is current at a time: currentFetch, guarded by lock; a stopped or replaced fetch is
 * marked cancelled and its result is dropped (TaskRunnable REBIND finishes only the current one).
 */
public class AuroraWidgetJob extends JobService {
    public static final int JOB_ID = 1096110663;
    public static final Object lock = new Object();
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public boolean running;
    public TaskState currentFetch;

    /**
     * Bumps the widget revision, so a fetch running now asks to be rescheduled when it ends, and
     * schedules the fetch (any network, exponential back-off from 30 s). Without widgets the job
     * is cancelled instead.
     */
    public static void scheduleJob(Context context) {
        SettingsUtils.bumpRevision(context);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        if (AuroraWidgetHelper.getAllWidgetIds(context).length == 0) {
            jobScheduler.cancel(JOB_ID);
            return;
        }
        jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, AuroraWidgetJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        synchronized (lock) {
            if (currentFetch != null) {
                currentFetch.cancelled = true;
            }
            TaskState fetch = new TaskState();
            currentFetch = fetch;
            running = true;
            // The revision read here is compared when the fetch ends: a change means the widgets
            // or their settings changed meanwhile.
            long revision = SettingsUtils.getPreferences(this).getLong("revision", 0L);
            fetch.future = executor.submit(new WidgetUpdateTask(this, fetch, revision, params));
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (lock) {
            TaskState fetch = currentFetch;
            currentFetch = null;
            running = false;
            if (fetch != null) {
                fetch.cancelled = true;
                if (fetch.future != null) {
                    fetch.future.cancel(false);
                }
            }
        }
        // Stopped before the end: run again later.
        return true;
    }
}
