package app.aurora;

import app.constraints.TaskRunnable;
import app.rating.IntegrityClient;
import app.rating.RatingStateHolder;

import com.welvabex.auroraalerts.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Serves two chains. onComplete handles a review request with a ReportSubmitter, a payload and a
 * RatingStateHolder. then handles an integrity proof with an IntegrityClient, a request task and a
 * nonce.
 */
public final class IntegrityTaskCallback implements X1.f_2, X1.c_2 {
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
    public void onComplete(X1.l_2 result) {
        ReportSubmitter owner = (ReportSubmitter) this.owner;
        boolean fromButton = this.isKp;
        JSONObject payload = (JSONObject) json;
        RatingStateHolder callback = (RatingStateHolder) callbackData;
        // uploading is cleared first and set again only when the review flow is launched.
        owner.uploading = false;
        // The prompt conditions from TokenCheckTask are checked again, since the activity, token
        // or fragment may have changed while the request ran.
        if (result.i()
                && owner.canShowPrompt(owner.currentActivity.get())
                && (fromButton || payload.optString("token").equals(owner.token))
                && (!fromButton
                || owner.sentAnalytics && owner.currentActivity.get()
                .getSupportFragmentManager()
                .C(R.id.map_fragment_container) instanceof AuroraFragment)) {
            try {
                owner.uploading = true;
                X1.l_2 flow = callback.launchReviewFlow(
                        owner.currentActivity.get(),
                        (G2.b_2) result.g()
                );
                ChangeObserver completion = new ChangeObserver(owner);
                flow.b(completion);
                // Only the token-matched path, not a button tap, queues the follow-up task.
                if (!fromButton) {
                    owner.executor.execute(new TaskRunnable(
                            15,
                            owner,
                            payload
                    ));
                }
            } catch (Exception ignored) {
                owner.uploading = false;
            }
        }
    }

    @Override
    public Object then(X1.l_2 result) {
        IntegrityClient client = (IntegrityClient) owner;
        boolean isKp = this.isKp;
        X1.l_2 requestTask = (X1.l_2) json;
        String nonce = (String) callbackData;
        if (result.i()) {
            String proof = ((E2.l_2) result.g()).a;
            // An empty proof is turned into a failure instead of being returned.
            return proof.isEmpty()
                    ? R1.d_2.h(new IOException("Empty integrity proof"))
                    : R1.d_2.i(proof);
        }
        Exception error = result.f();
        // On error code -19 the cached pending request is dropped and the proof requested once more.
        if (isKp
                && error instanceof E2.a_2
                && ((E2.a_2) error).n.n == -19) {
            synchronized (client) {
                // The cached request is cleared only if it is still this one, so a newer pending
                // request survives.
                if ((X1.u_2) client.pendingTask == requestTask) {
                    client.pendingTask = null;
                }
            }
            return client.requestProof(nonce, false);
        }
        // A failed task with no exception is reported as a cancellation.
        return R1.d_2.h(error == null
                ? new IOException("Integrity request cancelled")
                : error);
    }
}
