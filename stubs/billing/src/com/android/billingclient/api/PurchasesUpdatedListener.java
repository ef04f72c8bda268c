// Stand-in for Play Billing Library (com.android.billingclient:billing >= 7.0), which is not served here.
// Only the members the app calls. It never reports a purchase: the app stays unpaid.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
