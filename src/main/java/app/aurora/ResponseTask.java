/*
 * Applies a checkout payload to a BillingManager's cache off the caller's path. Mode 0 clears the
 * checkout recorded for the payload's attempt and ignores errors. Any other mode stores the
 * payload and reports a failure by posting it to the manager's main-thread handler.
 */
package app.aurora;

import org.json.JSONObject;

import app.constraints.PostedTask;

public final class ResponseTask implements Runnable {
    public final int mode;
    public final BillingManager owner;
    public final JSONObject payload;

    @Override
    public final void run() {
        int mode = this.mode;
        JSONObject payload = this.payload;
        BillingManager billingManager = this.owner;
        switch (mode) {
            case 0:
                try {
                    // optString returns an empty string when "attempt" is absent, and that value
                    // is passed to the clear call unchanged.
                    billingManager.cache.clearCheckoutForAttempt(payload.optString("attempt"));
                } catch (Exception ignored) {
                }
                return;
            default:
                try {
                    billingManager.cache.setCheckout(payload);
                } catch (Exception e) {
                    // Only store failures are reported. The exception is posted to the main
                    // handler instead of being thrown from this runnable.
                    billingManager.mainHandler.post(new PostedTask(19, billingManager, e));
                }
                return;
        }
    }

    public ResponseTask(BillingManager billingManager, JSONObject payload, int mode) {
        this.mode = mode;
        this.owner = billingManager;
        this.payload = payload;
    }
}
