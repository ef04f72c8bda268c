package app.aurora;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welvabex.auroraalerts.AppEventsWorker;

import java.io.IOException;

/**
 * The analytics upload side of AnalyticsManager, chosen by kind: 1 queues the upload work after
 * the user left the app, 3 queues the recovery upload at start-up (events a killed process left
 * behind), 2 is the uploader's transport (send).
 */
public final class EventClient implements Runnable {
    public final AnalyticsManager manager;
    public final int kind;

    public EventClient(AnalyticsManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    /** Posts one batch to the events endpoint; the session can cancel the connection. */
    public ResultInfo send(byte[] body, Session session) {
        return (ResultInfo) HttpClient.runWithContext(session.callbacks, () -> {
            try {
                return HttpClient.postEvents(body);
            } catch (IOException e) {
                // Status 0 is no accepted answer: the uploader backs off and retries later.
                return new ResultInfo(0, String.valueOf(e.getMessage()));
            }
        });
    }

    @Override
    public void run() {
        // The worker runs once the device is online; a newer leave replaces a queued one, while a
        // queued recovery is kept.
        boolean recovery = kind == 3;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppEventsWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(manager.context).enqueueUniqueWork(
                recovery ? "aurora-app-events-recovery" : "aurora-app-events",
                recovery ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.REPLACE, request);
    }
}
