/*
 * Completes a stored purchase attempt. When analytics is enabled and the epoch captured at
 * construction equals AuroraWidgetHelper.stateVersion, it loads the attempt saved under
 * "purchase_attempt_" plus the purchase's "ref". It then checks that the attempt's "epoch" equals
 * the stored "purchase_epoch", and only then adds the built purchase event as a receipt and drains
 * the receipts.
 */
package app.aurora;

import org.json.JSONObject;

public final class PurchaseRetryTask implements Runnable {
    public final AnalyticsManager billing;
    public final long epoch;
    public final JSONObject purchaseJson;
    public final String productId;
    public final String purchaseToken;
    public final long purchaseTime;

    public PurchaseRetryTask(AnalyticsManager billing, long epoch, JSONObject purchaseJson, String productId, String purchaseToken, long purchaseTime) {
        this.billing = billing;
        this.epoch = epoch;
        this.purchaseJson = purchaseJson;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AnalyticsManager billing = this.billing;
        try {
            // Only a stored attempt from the current purchase epoch is completed.
            if (AnalyticsManager.isEnabled() && this.epoch == AuroraWidgetHelper.stateVersion) {
                String attempt = billing.storage.getMetadata("purchase_attempt_" + this.purchaseJson.optString("ref"), null);
                if (attempt != null) {
                    JSONObject object = new JSONObject(attempt);
                    // If no "purchase_epoch" is stored, equals(null) is false and nothing is
                    // added.
                    if (object.optString("epoch").equals(billing.storage.getMetadata("purchase_epoch", null))) {
                        billing.storage.addReceipt(AuroraWidgetHelper.buildPurchaseEvent(object, this.productId, this.purchaseToken, this.purchaseTime));
                        billing.storage.drainReceipts(billing.session);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, JSON errors included, is rethrown unchecked, so it reaches whatever
            // runs this task instead of being swallowed.
            throw new IllegalStateException(e);
        }
    }
}
