// Stand-in for Play Billing Library (com.android.billingclient:billing >= 7.0), which is not served here.
// Only the members the app calls. It never reports a purchase: the app stays unpaid.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
