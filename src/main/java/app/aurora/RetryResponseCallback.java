/*
 * Callback that holds one of two field layouts, chosen by constructor. The EnumMap/int[]/Runnable
 * form forwards product details responses to the main handler as a PurchaseTask2. The
 * TimeoutTask/StringPair/ArrayList form handles a successful pro status check during a restore.
 * The untyped request, state and items fields are cast back to whatever the matching constructor
 * stored.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public final class RetryResponseCallback implements OnSuccessListener, ProductDetailsResponseListener {
    public final BillingManager owner;
    public final int attempt;
    public final String productKey;
    public final Object request;
    public final Object state;
    public final Object items;

    public RetryResponseCallback(BillingManager owner, int attempt, String productKey, EnumMap requestMap, int[] state, Runnable update) {
        this.owner = owner;
        this.attempt = attempt;
        this.productKey = productKey;
        this.request = requestMap;
        this.state = state;
        this.items = update;
    }

    @Override
    public void onProductDetailsResponse(BillingResult results, List task) {
        BillingManager manager = this.owner;
        manager.mainHandler.post(new PurchaseTask2(manager, this.attempt, this.productKey, results, task, (EnumMap) this.request, (int[]) this.state, (Runnable) this.items));
    }

    @Override
    public void onSuccess(Object result) {
        BillingManager manager = this.owner;
        TimeoutTask guard = (TimeoutTask) this.request;
        String productType = this.productKey;
        StringPair state = (StringPair) this.state;
        ArrayList items = (ArrayList) this.items;
        int attempt = this.attempt;
        JSONObject task = (JSONObject) result;
        // Removes the pending timeout first, so one that has not yet run will not fire after this
        // response.
        manager.mainHandler.removeCallbacks(guard);
        // Acts only while the restore is still running for this productKey. It saves the status,
        // increments result.restored (copied into restoreCount) and verifies the next batch item
        // with attempt + 1.
        if (!(!manager.restoring || !productType.equals(manager.requestId))) {
            manager.proStatus = task;
            manager.restoreCount = ++manager.result.restored;
            manager.verifyBatch(productType, state, items, attempt + 1);
        }
    }

    public RetryResponseCallback(BillingManager owner, TimeoutTask request, String productKey, StringPair state, ArrayList items, int attempt) {
        this.owner = owner;
        this.request = request;
        this.productKey = productKey;
        this.state = state;
        this.items = items;
        this.attempt = attempt;
    }
}
