/*
 * Runs one analytics send as WorkManager work: doWork hands AnalyticsManager a MultiRoleHolder and
 * turns its boolean into success or failure, so a failed send is not retried.
 */
package com.welvabex.auroraalerts;

import app.aurora.AnalyticsManager;
import app.aurora.Session;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.MultiRoleHolder;

public final class AppEventsWorker extends Worker {
    /**
     * volatile makes the latest token visible to onStopped, which may run on another thread than
     * doWork; a null token is skipped.
     */
    public volatile Session cancelToken;

    public AppEventsWorker(Context context, WorkerParameters workParams) {
        super(context, workParams);
    }

    @Override
    public final void onStopped() {
        Session s = this.cancelToken;
        if (s != null) s.close();
    }

    @Override
    public final ListenableWorker.Result doWork() {
        boolean sent = AnalyticsManager.getInstance(this.getApplicationContext())
                .trySend(new MultiRoleHolder(this, 9));
        return sent ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }
}
