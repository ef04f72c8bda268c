// Stand-in for Play Billing Library (com.android.billingclient:billing >= 7.0), which is not served here.
// Only the members the app calls. It never reports a purchase: the app stays unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
