/*
 * Handles the stages of a purchase or restore, reading its six fields differently per callback.
 * then() continues a restore: it stops if the restore has ended or been replaced, passes on a
 * failed task, and otherwise runs a PurchaseTask on the billing executor. onSuccess either
 * launches the billing flow or checks a list of owned purchases before starting a PurchaseTask
 * with verifiers attached. Every path compares productId with billing.requestId, so a callback
 * from an outdated request does nothing.
 */
package app.aurora;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/**
 * One class implements several callbacks. mode picks the onSuccess() overload. (A WorkManager
 * operation launcher merged in here as mode 3 is the library's own and was cut.)
 */
public final class PurchaseFlow implements OnSuccessListener, Continuation {
    public final int mode;
    public final Object owner;
    public final String productId;
    public final Object context;
    public final Object callback;
    public final Object data;

    public PurchaseFlow(BillingManager billing, String productId,
                 Object context, Object callback, Object data,
                 int mode) {
        this.mode = mode;
        this.owner = billing;
        this.productId = productId;
        this.context = context;
        this.callback = callback;
        this.data = data;
    }

    @Override public Object then(Task task) {
        BillingManager billing = (BillingManager) this.owner;
        String productId = this.productId;
        TaskCompletionSource receipt = (TaskCompletionSource) this.context;
        StringPair callback = (StringPair) this.callback;
        String[] name = (String[]) this.data;
        // The restore must still be running and still be the current request. Otherwise the chain
        // ends with "Restore cancelled".
        if (!billing.restoring || !productId.equals(billing.requestId)) {
            return Tasks.forException(new IOException("Restore cancelled"));
        }

        if (!task.isSuccessful()) {
            Exception e = task.getException();
            // A cancelled task has no exception, so an IOException is made up for it so the chain
            // still fails.
            if (e == null) { e = new IOException("Integrity request cancelled"); }
            return Tasks.forException(e);
        }

        // The returned task takes the PurchaseTask result, so the Continuation's caller gets the
        // outcome of the work on the executor.
        return Tasks.call(billing.executor, new PurchaseTask(billing, receipt, productId, callback, name, task));
    }

    @Override public void onSuccess(Object value) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                runProductDetails((Void) value);
                return;
            default:
                runProductDetails((List<Purchase>) value);
                return;
        }
    }

    private void runProductDetails(List<Purchase> purchases) {
        BillingManager billing = (BillingManager) this.owner;
        String productId = this.productId;
        SubscriptionPeriod plan = (SubscriptionPeriod) this.context;
        String activity = (String) this.callback;
        PaywallTracking product = (PaywallTracking) this.data;
        if (!productId.equals(billing.requestId)) {
            return;
        }
        ArrayList fn = new ArrayList();
        // Purchase tokens are collected for the PurchaseTask, but only if none of the owned
        // purchases already covers the plan being bought.
        for (Purchase p : purchases) {
            fn.add(p.getPurchaseToken());
            List<String> sku = p.getProducts();
            // For example, a LIFETIME plan is blocked when the lifetime id is owned, and any other
            // plan is blocked when the subscription id is owned. Either way, the error is set and
            // no task starts.
            boolean black = plan == SubscriptionPeriod.LIFETIME ? sku.contains("com.example.auroraalerts.all") : sku.contains("aurora_pro");
            if (black) {
                billing.setError(new IOException("purchase_owned_restore"));
                return;
            }
        }
        Task task = Tasks.call(billing.executor, new PurchaseTask(billing, productId, plan, activity, fn, product));
        PurchaseVerifier queryStatic = new PurchaseVerifier(billing, productId, 7);
        // Mode 7 of PurchaseVerifier handles success on the main thread, and mode 8 handles
        // failure.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, queryStatic);
        task.addOnFailureListener(new PurchaseVerifier(billing, productId, 8));
    }

    private void runProductDetails(Void it) {
        BillingManager billing = (BillingManager) this.owner;
        String productId = this.productId;
        Activity activity = (Activity) this.context;
        ProductDetails product = (ProductDetails) this.callback;
        JSONObject data = (JSONObject) this.data;
        if (!productId.equals(billing.requestId)) {
            return;
        }

        // If the activity is finishing or destroyed, the flow cannot launch, so the state goes
        // back to PREPARED and listeners are told.
        if (activity.isFinishing() || activity.isDestroyed()) {
            billing.state = PurchaseState.PREPARED;
            billing.notifyStateChanged();
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();
        com.android.billingclient.api.ProductDetails productDetails = product.details;
        productDetailsParams.setProductDetails(productDetails);
        // A non-empty offer token on the product selects the offer to buy; an empty one is
        // refused by the builder, so it is only passed when present.
        String offerToken2 = product.offerToken;
        if (offerToken2 != null && !offerToken2.isEmpty()) {
            productDetailsParams.setOfferToken(offerToken2);
        }
        List productDetailsParamsList = Collections.singletonList(productDetailsParams.build());
        // optString gives "" for a missing key, so the account and profile ids are never null.
        String accountId = data.optString("account");
        String profileId = data.optString("profile");
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(profileId)
                .build();
        // The state is set and announced before the launch, so listeners see PURCHASING while the
        // purchase sheet is open.
        billing.state = PurchaseState.PURCHASING;
        billing.notifyStateChanged();
        BillingResult it2 = billing.billingClient.launchBillingFlow(activity, params);
        // Only a non-zero response code, meaning not OK, goes to onBillingResult here. After a
        // launch with code 0, the purchase result reaches the manager through another path.
        if (it2.getResponseCode() != 0) {
            billing.onBillingResult(it2);
        }
    }
}
