package app.aurora;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import jobs.DeferredTask;
import app.alerts.task.BackgroundTask;
import text.TextUtils2;

/**
 * One class serves several callback roles. The kind passed in decides which branch of e and
 * onFailure runs, so each construction site depends on its number.
 */
public final class PurchaseVerifier implements X1.h, X1.g_2, X1.c_2 {
    public final int kind;
    public final BillingManager owner;
    public final String productType;

    public PurchaseVerifier(BillingManager owner, String productType, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.productType = productType;
    }

    public void postResult(J0.g_2 result) {
        BillingManager manager = this.owner;
        manager.mainHandler.post(new BackgroundTask(manager, result, this.productType, 11));
    }

    @Override
    public void e(Object payload) {
        switch (this.kind) {
            case 0: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                // The payload is ignored unless a restore is still running for this same product
                // type, so a late callback from an earlier request does nothing.
                if (!(!manager.restoring || !productType.equals(manager.requestId))) {
                    List<Purchase> proItems = (List) payload;
                    ArrayList<String[]> proTokens = new ArrayList<>();
                    HashSet<String> seen = new HashSet<>();
                    for (Purchase pro : proItems) {
                        if (pro.b() == 1) {
                            for (String productId : pro.a()) {
                                // The seen key is the product id, ":" and pro.c(), so a pair
                                // listed twice is added only once.
                                if (BillingTokens.PRO_PRODUCT_IDS.contains(productId) && seen.add(TextUtils2.withSeparator(productId, ":").append(pro.c()).toString())) {
                                    proTokens.add(new String[]{productId, pro.c()});
                                }
                            }
                        }
                    }
                    // Sorted with SortComparator(1) before counting and handing off, so the batch
                    // order is set by that comparator rather than by arrival order.
                    Collections.sort(proTokens, new SortComparator(1));
                    // total is set before branching, so it reads 0 when nothing matched and the
                    // real count when over the cap.
                    manager.result.total = proTokens.size();
                    if (proTokens.isEmpty()) {
                        manager.onPurchaseSuccess(productType);
                    } else if (proTokens.size() > 10) {
                        IOException tooMany = new IOException("Too many purchases");
                        manager.restoring = false;
                        manager.setError(tooMany);
                    } else {
                        X1.u_2 chain = R1.d_2.c(manager.executor, new ProStatusTask(manager, 2));
                        chain.e(X1.n_2.a, new BackgroundTask3(2, manager, productType, proTokens));
                        // Failures from this chain reach kind 5, which reports them only while
                        // this restore is still current.
                        chain.k(new PurchaseVerifier(manager, productType, 5));
                    }
                }
                return;
            }
            default: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                JSONObject purchaseResult = (JSONObject) payload;
                // A result for a product type that is no longer the current request goes to a
                // DeferredTask on the executor instead of being stored.
                if (!productType.equals(manager.requestId)) {
                    manager.executor.execute(new DeferredTask(18, manager, productType));
                } else {
                    // Stored before the state change, so anything reacting to notifyStateChanged
                    // sees the pending purchase.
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
                if (!(!manager.restoring || !productType.equals(manager.requestId))) {
                    manager.restoring = false;
                    manager.setError(failure);
                }
                return;
            }
            case 2: {
                BillingManager manager = this.owner;
                String productType = this.productType;
                // finishing is cleared on every failure, even a stale one; only the error report
                // is limited to the current request.
                manager.finishing = false;
                // Objects.equals lets either value be null here, unlike the equals calls in the
                // other branches.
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
    public Object then(X1.l_2 accounts) {
        BillingManager manager = this.owner;
        // When accounts.i() is false, its f() value is passed to R1.d_2.h and returned without
        // arming a timeout.
        if (!accounts.i()) {
            return R1.d_2.h(accounts.f());
        }
        X1.m_2 completion = new X1.m_2();
        TimeoutTask timeout = new TimeoutTask(completion, 1);
        // The 20 s guard is posted before the request is issued, and the listener is also given
        // it.
        manager.mainHandler.postDelayed(timeout, 20000L);
        String productType = this.productType;
        if (productType == null) {
            throw new IllegalArgumentException("Product type must be set");
        }
        BackgroundTask3 listener = new BackgroundTask3(5, manager, timeout, completion);
        J0.b_2 billingClient = manager.billingClient;
        // When f returns null, the listener is still called directly with billingClient.o(), after
        // that result is passed to A(25, 9, ...).
        if (J0.b_2.f(new J0.r_2(billingClient, listener, productType), 30000L, new D.g_2(9, billingClient, listener), billingClient.l(), billingClient.e()) == null) {
            J0.g_2 result = billingClient.o();
            billingClient.A(25, 9, result);
            com.google.android.gms.internal.play_billing.p empty = com.google.android.gms.internal.play_billing.r_2.o;
            listener.a(result, com.google.android.gms.internal.play_billing.v_2.r);
        }
        // Resolving completion is left to other code, so callers get its value later, not a
        // finished result.
        return completion.a;
    }
}
