package com.welvabex.auroraalerts;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.aurora.AppPrefs;
import app.aurora.FcmRegistrar;
import app.aurora.JobCallback;

/**
 * Retry job (id 1096110662, scheduled by AuroraWidgetHelper.scheduleRegistrationJob) that
 * registers the messaging token with the backend. A stored valid token is registered directly;
 * otherwise a token is fetched first. JobCallback finishes the job, asking for a retry on failure,
 * unless a newer run (jobCounter) has started meanwhile.
 */
public class FcmRegistrationJob extends JobService {
    /** No job state; read by AuroraWidgetHelper before scheduling. */
    public static final int RESULT_NONE = 0;

    public int jobCounter;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobCounter++;
        JobCallback callback = new JobCallback(this, jobCounter, params);
        AppPrefs.getInstance(this);
        if (FcmRegistrar.isValidToken(AppPrefs.getTagToken())) {
            FcmRegistrar.requestRegistration(getApplicationContext(), callback);
        } else {
            FcmRegistrar.fetchFcmToken(this, callback);
        }
        return true;
    }

    /** A stopped run is abandoned (its callback no longer matches) and rescheduled. */
    @Override
    public boolean onStopJob(JobParameters params) {
        jobCounter++;
        return true;
    }
}
