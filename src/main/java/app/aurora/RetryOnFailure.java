/*
 * Failure listener for one step of a BillingManager batch. It always cancels the pending timeout.
 * Only if the owner is still restoring under the same request id does it record the failure for
 * args[0] and continue verifyBatch with the next attempt number, so failures from an older request
 * are dropped.
 */
package app.aurora;

import java.util.ArrayList;

import com.google.android.gms.tasks.OnFailureListener;

public final class RetryOnFailure implements OnFailureListener {
    public final int attempt;
    public final BillingManager owner;
    public final String key;
    public final String[] args;
    public final StringPair listener;
    public final ArrayList queue;
    public final TimeoutTask timeout;

    public RetryOnFailure(BillingManager owner, TimeoutTask timeout, String key, String[] args, StringPair listener, ArrayList queue, int attempt) {
        this.owner = owner;
        this.timeout = timeout;
        this.key = key;
        this.args = args;
        this.listener = listener;
        this.queue = queue;
        this.attempt = attempt;
    }

    @Override
    public final void onFailure(Exception exc) {
        BillingManager owner = this.owner;
        TimeoutTask timeout = this.timeout;
        String key = this.key;
        String[] args = this.args;
        StringPair listener = this.listener;
        ArrayList queue = this.queue;
        int attempt = this.attempt;
        // Removed first, so the timeout cannot fire for a step that already failed, even a stale
        // one.
        owner.mainHandler.removeCallbacks(timeout);
        if (owner.restoring && key.equals(owner.requestId)) {
            owner.result.failures.add(new FailureResult(args[0], exc));
            owner.verifyBatch(key, listener, queue, attempt + 1);
        }
    }
}
