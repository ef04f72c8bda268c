/*
 * Checks whether a review prompt may go ahead for ReportSubmitter and, if so, requests review info
 * and then queues a ReportTask. The readiness rules match IntegrityTaskCallback's: button requests
 * need sentAnalytics and a showing dashboard, and other requests need a payload token equal to
 * owner.token.
 */
package app.aurora;

import com.google.android.gms.tasks.Task;

import app.rating.RatingStateHolder;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import org.json.JSONObject;

public final class TokenCheckTask implements Runnable {
    public final ReportSubmitter owner;
    public final boolean fromButton;
    public final JSONObject payload;
    public final boolean notify;
    public final long requestTime;
    public final RatingStateHolder callback;

    public TokenCheckTask(ReportSubmitter owner, boolean fromButton, JSONObject payload, boolean notify, long requestTime, RatingStateHolder callback) {
        this.owner = owner;
        this.fromButton = fromButton;
        this.payload = payload;
        this.notify = notify;
        this.requestTime = requestTime;
        this.callback = callback;
    }

    @Override
    public void run() {
        ReportSubmitter owner = this.owner;
        boolean fromButton = this.fromButton;
        JSONObject payload = this.payload;
        boolean notify = this.notify;
        long requestTime = this.requestTime;
        RatingStateHolder callback = this.callback;
        MainActivity activity = owner.currentActivity.get();
        boolean fragmentReady;
        if (!owner.canShowPrompt(activity)) {
            fragmentReady = false;
        } else {
            fragmentReady = fromButton
                    ? owner.sentAnalytics
                    && activity.isDashboardShowing()
                    : payload.optString("token").equals(owner.token);
        }
        // When notify is off or the checks fail, uploading is cleared; an EventTask carrying the
        // request time is queued only when notify was set.
        if (!notify || !fragmentReady) {
            owner.uploading = false;
            if (notify) {
                owner.executor.execute(new EventTask(owner, requestTime));
            }
            return;
        }
        // pendingLaunch is set before the request and stays set even if requestInAppReview throws.
        owner.pendingLaunch = true;
        try {
            Task request = callback.requestInAppReview();
            IntegrityTaskCallback listener = new IntegrityTaskCallback(
                    owner,
                    fromButton,
                    payload,
                    callback
            );
            request.addOnCompleteListener(listener);
        } catch (Exception ignored) {
            owner.uploading = false;
        }
        // The ReportTask is queued whenever this path is taken, even after a throw, and
        // owner.token is read after the request was issued.
        long timestamp = System.currentTimeMillis();
        String token = owner.token;
        owner.executor.execute(new ReportTask(owner, requestTime, timestamp, fromButton, token));
    }
}
