/*
 * Runs when a task delivers a String. It then starts a billing connection and sets up what happens
 * next: on success, a PurchaseFlow on the main thread receives the query, the subscription period,
 * the delivered string and the paywall tracker; on failure, a PurchaseVerifier receives the query.
 */
package app.aurora;

public final class CityLookupHandler implements com.google.android.gms.tasks.OnSuccessListener {
    public final BillingManager owner;
    public final String query;
    public final SubscriptionPeriod request;
    public final PaywallTracking store;

    @Override
    public final void onSuccess(Object result) {
        // The cast assumes the task this listener is attached to yields a String, or null.
        String value = (String) result;
        BillingManager billingManager = this.owner;
        // A new connection task is started each time a lookup succeeds. Its listeners are attached
        // after the call, but Task listeners added to an already finished task still run.
        com.google.android.gms.tasks.Task connection = billingManager.connectAsync();
        connection.addOnSuccessListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, new PurchaseFlow(billingManager, this.query, this.request, value, this.store, 1));
        connection.addOnFailureListener(new PurchaseVerifier(billingManager, this.query, 6));
    }

    public CityLookupHandler(BillingManager billingManager, String query, SubscriptionPeriod subscriptionPeriod, PaywallTracking paywallTracking) {
        this.owner = billingManager;
        this.query = query;
        this.request = subscriptionPeriod;
        this.store = paywallTracking;
    }
}
