/*
 * Billing callback for BillingManager; the kind field picks its behaviour in onSuccess and
 * onFailure. The success, failure, continuation and acknowledge callbacks each route back into the
 * manager. Most handlers compare productType with manager.requestId (restore paths also check the
 * restoring flag) and drop results that no longer match. In kind 0, a purchase query result is
 * reduced to distinct owned pro product tokens and passed to a status-check task chain. then()
 * starts that purchase query with a 20-second timeout. Failures clear the restoring or finishing
 * flag where needed and report the error.
 */
package app.aurora;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import app.alerts.task.BackgroundTask;
import app.constraints.TaskRunnable;

public final class PurchaseVerifier implements OnSuccessListener, OnFailureListener, Continuation, AcknowledgePurchaseResponseListener {
    /**
     * Selects the branch in onSuccess (0 versus any other value) and in onFailure (1 to 6 versus
     * any other); then() and onAcknowledgePurchaseResponse ignore it.
     */
    public final int kind;
    public final BillingManager owner;
    public final String productType;

    public PurchaseVerifier(BillingManager owner, String productType, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.productType = productType;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        BillingManager manager = this.owner;
        // Posts the acknowledgement result to mainHandler as BackgroundTask code 11, so it is
        // handled later on that handler's looper.
        manager.mainHandler.post(new BackgroundTask(manager, result, this.productType, 11));
    }

    @Override
    public void onSuccess(Object payload) {
        switch (this.kind) {
            case 0: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                // The double negation reads as: proceed only while a restore is running and this
                // callback's productType is still the current requestId.
                if (!(!manager.restoring || !productType.equals(manager.requestId))) {
                    List<Purchase> proItems = (List) payload;
                    ArrayList<String[]> proTokens = new ArrayList<>();
                    HashSet<String> seen = new HashSet<>();
                    for (Purchase pro : proItems) {
                        // In Play Billing, state 1 is PURCHASED, so pending and unspecified
                        // purchases are skipped.
                        if (pro.getPurchaseState() == 1) {
                            for (String productId : pro.getProducts()) {
                                // The productId:token key drops repeats, so a pair seen twice
                                // yields one entry, while one purchase covering two pro products
                                // yields two.
                                if (BillingTokens.PRO_PRODUCT_IDS.contains(productId) && seen.add(productId + ":" + pro.getPurchaseToken())) {
                                    proTokens.add(new String[]{productId, pro.getPurchaseToken()});
                                }
                            }
                        }
                    }
                    Collections.sort(proTokens, new SortComparator(1));
                    // total records how many tokens the restore will check. No tokens finishes at
                    // once, 3 tokens go to the task chain, and 11 abort with "Too many purchases".
                    manager.result.total = proTokens.size();
                    if (proTokens.isEmpty()) {
                        manager.onPurchaseSuccess(productType);
                    } else if (proTokens.size() > 10) {
                        IOException tooMany = new IOException("Too many purchases");
                        manager.restoring = false;
                        manager.setError(tooMany);
                    } else {
                        // Runs ProStatusTask on the manager's executor, then continues on the main
                        // thread with the token list. A failure returns here as kind 5, which
                        // clears restoring.
                        Task chain = Tasks.call(manager.executor, new ProStatusTask(manager, 2));
                        chain.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new TaskCallback(2, manager, productType, proTokens));
                        chain.addOnFailureListener(new PurchaseVerifier(manager, productType, 5));
                    }
                }
                return;
            }
            default: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                JSONObject purchaseResult = (JSONObject) payload;
                // A response for an outdated request runs TaskRunnable 18 on the executor instead.
                // A current one stores the JSON as pendingPurchase and moves the state to
                // PREPARED.
                if (!productType.equals(manager.requestId)) {
                    manager.executor.execute(new TaskRunnable(18, manager, productType));
                } else {
                    manager.pendingPurchase = purchaseResult;
                    manager.state = PurchaseState.PREPARED;
                    manager.notifyStateChanged();
                }
                return;
            }
        }
    }

    @Override
    public void onFailure(Exception failure) {
        switch (this.kind) {
            case 1: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                // Kinds 1 and 5 end a restore only if it is still running for this productType.
                if (!(!manager.restoring || !productType.equals(manager.requestId))) {
                    manager.restoring = false;
                    manager.setError(failure);
                }
                return;
            }
            case 2: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                // finishing is cleared whatever the requestId is, and Objects.equals accepts a
                // null productType here, unlike the equals calls in the other branches.
                manager.finishing = false;
                if (Objects.equals(productType, manager.requestId)) {
                    manager.setError(failure);
                }
                return;
            }
            case 3: {
                BillingManager manager = this.owner;
                if (this.productType.equals(manager.requestId)) {
                    manager.setError(failure);
                }
                return;
            }
            case 4: {
                BillingManager manager = this.owner;
                if (this.productType.equals(manager.requestId)) {
                    manager.setError(failure);
                }
                return;
            }
            case 5: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                if (!(!manager.restoring || !productType.equals(manager.requestId))) {
                    manager.restoring = false;
                    manager.setError(failure);
                }
                return;
            }
            case 6: {
                BillingManager manager = this.owner;
                if (this.productType.equals(manager.requestId)) {
                    manager.setError(failure);
                }
                return;
            }
            default: {
                BillingManager manager = this.owner;
                if (this.productType.equals(manager.requestId)) {
                    manager.setError(failure);
                }
                return;
            }
        }
    }

    @Override
    public Object then(Task accounts) {
        BillingManager manager = this.owner;
        // A failed connection is passed on as it is, without arming a timeout.
        if (!accounts.isSuccessful()) {
            return Tasks.forException(accounts.getException());
        }
        TaskCompletionSource completion = new TaskCompletionSource();
        TimeoutTask timeout = new TimeoutTask(completion, 1);
        // A 20-second timeout is armed on the main handler before the query. The query listener,
        // TaskCallback 5, receives both this timeout and the completion source.
        manager.mainHandler.postDelayed(timeout, 20000L);
        String productType = this.productType;
        if (productType == null) {
            throw new IllegalArgumentException("Product type must be set");
        }
        TaskCallback listener = new TaskCallback(5, manager, timeout, completion);
        manager.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(), listener);
        // Resolving completion is left to the listener or the timeout, so callers get its value
        // later, not a finished result.
        return completion.getTask();
    }
}
