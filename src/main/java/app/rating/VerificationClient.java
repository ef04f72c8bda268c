package app.rating;

import android.content.Context;

import app.aurora.BillingManager;
import app.aurora.BillingQueryException;
import app.aurora.PurchaseVerifier2;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.IOException;

/**
 * Two roles. With a Context it asks Play Integrity for a token bound to a request hash (the
 * restore sends it to the server). With a BillingManager (kind 6) it is the listener of one Play
 * Billing connection attempt and settles every caller waiting for it.
 */
public final class VerificationClient implements BillingClientStateListener {
    public final int kind;
    public final StandardIntegrityManager integrity;
    public final BillingManager manager;
    public final Runnable timeout;

    public VerificationClient(Context context) {
        this.kind = 0;
        this.integrity = IntegrityManagerFactory.createStandard(context.getApplicationContext());
        this.manager = null;
        this.timeout = null;
    }

    public VerificationClient(BillingManager manager, Runnable timeout, int kind, boolean unused) {
        this.kind = kind;
        this.integrity = null;
        this.manager = manager;
        this.timeout = timeout;
    }

    /**
     * Prepares a token provider, then requests a token for requestHash. With retry, a failed token
     * request is tried once more with a fresh provider.
     */
    public Task request(String requestHash, boolean retry) {
        return integrity.prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().build())
                .continueWithTask(new PurchaseVerifier2(retry, requestHash, this));
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // The connection timeout is cancelled first, so it cannot fail the waiters afterwards.
        manager.mainHandler.removeCallbacks(timeout);
        manager.completePending(result.getResponseCode() == 0 ? null : new BillingQueryException(result.getResponseCode()));
    }

    @Override
    public void onBillingServiceDisconnected() {
        manager.mainHandler.removeCallbacks(timeout);
        manager.completePending(new IOException("Billing unavailable"));
    }
}
