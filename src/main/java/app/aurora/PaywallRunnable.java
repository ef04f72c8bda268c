package app.aurora;

import com.welvabex.auroraalerts.ProPaywallActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

public final class PaywallRunnable implements Runnable {
    public final int kind;
    public final ProPaywallActivity paywall;

    public PaywallRunnable(ProPaywallActivity paywall, int kind) {
        this.kind = kind;
        this.paywall = paywall;
    }

    @Override
    public final void run() {
        ProductDetails productDetails = null;
        ProPaywallActivity activity = this.paywall;
        switch (this.kind) {
            case 0:
                BillingManager manager = activity.purchase;
                manager.getClass();
                // Continues only in PREPARED with a pending purchase while the activity is still
                // alive.
                if (manager.state == PurchaseState.PREPARED && manager.pendingPurchase != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    JSONObject result = manager.pendingPurchase;
                    String requestId = manager.requestId;
                    Iterator it = manager.productDetails.values().iterator();
                    // The last offer matching the pending plan is used
                    while (it.hasNext()) {
                        ProductDetails candidate = (ProductDetails) it.next();
                        if (candidate.offer.id.equals(result.optString("plan"))) {
                            productDetails = candidate;
                        }
                    }
                    if (productDetails != null) {
                        // The state moves to PREPARING before the async task starts, so a second
                        // run of this case fails the PREPARED check.
                        manager.state = PurchaseState.PREPARING;
                        manager.notifyStateChanged();
                        Task task = Tasks.call(manager.executor, new PrepareTask(2, manager, result));
                        PurchaseFlow next = new PurchaseFlow(manager, requestId, activity, productDetails, result, 0);
                        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, next);
                        task.addOnFailureListener(new PurchaseVerifier(manager, requestId, 4));
                        return;
                    }
                    // No offer matching the pending plan ends the flow with an error.
                    manager.setError(new IOException("Billing offer unavailable"));
                    return;
                }
                return;
            case 1:
                // Clears the stored state key. A pending purchase is finished, an existing result
                // is restored, and otherwise the manager is reset to READY and products reload.
                activity.lastStateKey = "";
                BillingManager manager2 = activity.purchase;
                manager2.getClass();
                if (manager2.pendingPurchase != null) {
                    manager2.finishPending(true);
                } else if (manager2.result != null) {
                    manager2.restorePurchases();
                } else {
                    manager2.error = null;
                    manager2.state = PurchaseState.READY;
                    manager2.loadProductDetails();
                    manager2.notifyStateChanged();
                }
                return;
            default:
                activity.lastStateKey = activity.stateKey();
                // 8 is View.GONE.
                activity.overlay.setVisibility(8);
                return;
        }
    }
}
