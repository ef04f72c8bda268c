/*
 * Handles the result of the review-info request. If the prompt may still be shown, it launches the
 * review flow and, for requests not started by the button, queues a follow-up task.
 */
package app.aurora;

import app.constraints.TaskRunnable;
import app.rating.RatingStateHolder;

import com.welvabex.auroraalerts.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import org.json.JSONObject;

/**
 * Handles the answer to a review request with a ReportSubmitter, a payload and a
 * RatingStateHolder (its integrity-proof role, never constructed by the app, is cut).
 */
public final class IntegrityTaskCallback implements OnCompleteListener {
    public final Object owner;
    public final boolean isKp;
    public final Object json;
    public final Object callbackData;

    public IntegrityTaskCallback(Object owner, boolean isKp, Object json, Object callbackData) {
        this.owner = owner;
        this.isKp = isKp;
        this.json = json;
        this.callbackData = callbackData;
    }

    @Override
    public void onComplete(Task result) {
        ReportSubmitter owner = (ReportSubmitter) this.owner;
        boolean fromButton = this.isKp;
        JSONObject payload = (JSONObject) json;
        RatingStateHolder callback = (RatingStateHolder) callbackData;
        // uploading is cleared first and set again only once launching starts, so any failed check
        // leaves it false.
        owner.uploading = false;
        if (result.isSuccessful()
                && owner.canShowPrompt(owner.currentActivity.get())
                && (fromButton || payload.optString("token").equals(owner.token))
                && (!fromButton
                || owner.sentAnalytics && owner.currentActivity.get().isDashboardShowing())) {
            try {
                owner.uploading = true;
                Task flow = callback.launchReviewFlow(
                        owner.currentActivity.get(),
                        (ReviewInfo) result.getResult()
                );
                ChangeObserver completion = new ChangeObserver(owner);
                flow.addOnCompleteListener(completion);
                if (!fromButton) {
                    // Only requests not started by the button queue TaskRunnable code 15 with the
                    // payload.
                    owner.executor.execute(new TaskRunnable(
                            15,
                            owner,
                            payload
                    ));
                }
            } catch (Exception ignored) {
                // A throw during launch clears uploading again.
                owner.uploading = false;
            }
        }
    }
}
