/*
 * Serves two asynchronous callbacks with the same captured values. onSuccess handles a purchase
 * query result for a billing flow, and then chains a Play Integrity standard token request that
 * uses productToken as the request hash.
 */
package app.aurora;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import app.constraints.TaskRunnable;
import app.rating.VerificationClient;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One class serves two callbacks. onSuccess() expects target to be a BillingManager, then() expects
 * a VerificationClient, and the wrong pairing throws ClassCastException.
 */
public final class PurchaseVerifier2 implements OnSuccessListener, Continuation {
    public final boolean restoring;
    public final String productToken;
    public final Object target;

    public PurchaseVerifier2(boolean restoring, String productToken, Object target) {
        this.target = target;
        this.productToken = productToken;
        this.restoring = restoring;
    }

    @Override
    public void onSuccess(Object result) {
        BillingManager bm = (BillingManager) target;
        String token = productToken;
        boolean flag = restoring;
        List purchases = (List) result;
        // Cleared before the stale checks, so even a result that is ignored ends the finishing
        // phase.
        bm.finishing = false;
        // A token that no longer equals the current requestId means this result belongs to an
        // older request.
        if (!Objects.equals(token, bm.requestId)) {
            return;
        }
        if (bm.pendingPurchase == null) {
            return;
        }
        boolean found = false;
        Iterator i = purchases.iterator();
        while (i.hasNext()) {
            Purchase p = (Purchase) i.next();
            if (bm.isPendingPurchase(p)) {
                bm.handlePurchase(p);
                found = true;
            }
        }
        // Only when restoring and no matching purchase was found: a pending entry without a token,
        // or still in phase "pending", is cancelled and cleared, and the listeners are notified.
        if (!found && flag) {
            JSONObject pending = bm.pendingPurchase;
            if (!(pending == null)) {
                // a purchase without a token or still pending is treated as abandoned
                boolean bad = !pending.has("token") || "pending".equals(pending.optString("phase"));
                if (bad) {
                    bm.executor.execute(new TaskRunnable(18, bm, token));

                    bm.pendingPurchase = null;
                    bm.state = PurchaseState.CANCELLED;
                    bm.notifyStateChanged();
                    return;
                }
            }
        }
        // Otherwise a missing purchase becomes an error, unless the state is already SUCCESS,
        // which is kept.
        if (!found) {
            if (bm.state != PurchaseState.SUCCESS) {
                bm.state = PurchaseState.ERROR;
                bm.error = new IOException("Purchase not available yet");
                bm.notifyStateChanged();
            }
        }
    }

    @Override
    public Object then(Task result) {
        VerificationClient im = (VerificationClient) target;
        // A failed preparation passes its exception on. If there is none, an IOException is used,
        // so the returned task always fails with some cause.
        if (!result.isSuccessful()) {
            Exception e = result.getException();
            return Tasks.forException(e == null ? new IOException("Integrity preparation cancelled") : e);
        }
        StandardIntegrityManager.StandardIntegrityTokenProvider provider =
                (StandardIntegrityManager.StandardIntegrityTokenProvider) result.getResult();
        String token = productToken;
        StandardIntegrityManager.StandardIntegrityTokenRequest request =
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(token).build();
        // The continuation receives the preparation task, the verification client and the token
        // for the next step.
        IntegrityRequestContinuation continuation = new IntegrityRequestContinuation(im, restoring, result, token);
        Task tokenTask = provider.request(request);
        return tokenTask.continueWithTask(continuation);
    }
}
