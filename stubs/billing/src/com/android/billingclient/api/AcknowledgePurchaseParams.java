// Stand-in for Play Billing Library (com.android.billingclient:billing >= 7.0), which is not served here.
// Only the members the app calls. It never reports a purchase: the app stays unpaid.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setPurchaseToken(String purchaseToken) {
            this.token = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return new AcknowledgePurchaseParams();
        }
    }
}
