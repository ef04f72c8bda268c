package app.aurora;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * One class implements several callbacks. mode picks the e() overload, and mode 3 is used only by
 * b().
 */
public final class PurchaseFlow implements X1.h, X1.c_2, t.j_2 {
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

    public PurchaseFlow(Executor executor, v0.m_2 context,
                 String productId, Function0 callback,
                 androidx.lifecycle.B_2 state) {
        this.mode = 3;
        this.owner = executor;
        this.context = context;
        this.productId = productId;
        this.callback = callback;
        this.data = state;
    }

    /**
     * Hands the request to the executor and returns without waiting.
     */
    @Override public Object b(t.i_2 request) {
        Function0 callback = (Function0) this.callback;
        androidx.lifecycle.B_2 state = (androidx.lifecycle.B_2) this.data;
        v0.m_2 context = (v0.m_2) this.context;
        String productId = this.productId;
        AsyncCallRunnable runnable = new AsyncCallRunnable(context, productId, callback, state, request);
        ((Executor) this.owner).execute(runnable);
        return Unit.INSTANCE;
    }

    @Override public Object then(X1.l_2 task) {
        BillingManager billing = (BillingManager) this.owner;
        String productId = this.productId;
        X1.m_2 receipt = (X1.m_2) this.context;
        StringPair callback = (StringPair) this.callback;
        String[] name = (String[]) this.data;
        // Fails the chain if restoring has stopped or a newer request replaced this one.
        if (!billing.restoring || !productId.equals(billing.requestId)) {
            return R1.d_2.h(new IOException("Restore cancelled"));
        }

        if (!task.i()) {
            Exception e = task.f();
            // A task that did not succeed and has no exception counts as cancelled.
            if (e == null) { e = new IOException("Integrity request cancelled"); }
            return R1.d_2.h(e);
        }

        return R1.d_2.c(billing.executor, new PurchaseTask(billing, receipt, productId, callback, name, task));
    }

    /**
     * Mode 0 is the purchase-launch path. Every other mode treats the value as the owned purchase
     * list.
     */
    @Override public void e(Object value) {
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

    /**
     * A stale request is ignored. Owning the product of the chosen plan fails with
     * "purchase_owned_restore" before any task starts. LIFETIME checks the one-time product, and
     * other plans check the subscription.
     */
    private void runProductDetails(List<Purchase> purchases) {
        BillingManager billing = (BillingManager) this.owner;
        String productId = this.productId;
        SubscriptionPlan plan = (SubscriptionPlan) this.context;
        String activity = (String) this.callback;
        PaywallTracking product = (PaywallTracking) this.data;
        if (!productId.equals(billing.requestId)) {
            return;
        }
        ArrayList fn = new ArrayList();
        for (Purchase p : purchases) {
            fn.add(p.c());
            ArrayList sku = p.a();
            boolean black = plan == SubscriptionPlan.LIFETIME ? sku.contains("com.example.auroraalerts.all") : sku.contains("aurora_pro");
            if (black) {
                billing.setError(new IOException("purchase_owned_restore"));
                return;
            }
        }
        X1.u_2 task = R1.d_2.c(billing.executor, new PurchaseTask(billing, productId, plan, activity, fn, product));
        PurchaseVerifier queryStatic = new PurchaseVerifier(billing, productId, 7);
        task.e(X1.n_2.a, queryStatic);
        task.k(new PurchaseVerifier(billing, productId, 8));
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

        // A finishing or destroyed activity cannot host the purchase UI, so the state returns to
        // PREPARED.
        if (activity.isFinishing() || activity.isDestroyed()) {
            billing.state = PurchaseState.PREPARED;
            billing.notifyStateChanged();
            return;
        }

        E0.l_2 productDetailsParams = new E0.l_2(2);
        J0.k_2 productDetails = product.details;
        productDetailsParams.o = productDetails;
        if (productDetails.a() != null) {
            productDetails.a().getClass();
            String offerToken = productDetails.a().d;
            if (offerToken != null) {
                productDetailsParams.p = offerToken;
            }
        }
        // A non-empty offer token on the product replaces the one from the product details.
        String offerToken2 = product.offerToken;
        if (offerToken2 != null && !offerToken2.isEmpty()) {
            offerToken2 = product.offerToken;
            if (TextUtils.isEmpty(offerToken2)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            productDetailsParams.p = offerToken2;
        }
        if ((J0.k_2) productDetailsParams.o == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        List productDetailsParamsList = Collections.singletonList(new J0.d_2(productDetailsParams));
        ArrayList productDetailsParamsList2 = new ArrayList(productDetailsParamsList);
        // optString yields "" when the key is missing.
        String accountId = data.optString("account");
        String profileId = data.optString("profile");
        boolean isEmpty = productDetailsParamsList2.isEmpty();
        if (isEmpty) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        } else {
            for (int a = 0; a < productDetailsParamsList2.size(); a++) {
                J0.d_2 product3 = (J0.d_2) productDetailsParamsList2.get(a);
                if (product3 == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
            }

            J0.e_2 params = new J0.e_2();
            // Set only when the first product's JSON has a non-empty packageName.
            params.a = !isEmpty && !((J0.d_2) productDetailsParamsList2.get(0)).a.b.optString("packageName").isEmpty();
            params.b = accountId;
            params.c = profileId;
            boolean isEmpty2 = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
            boolean isEmpty3 = TextUtils.isEmpty(null);
            if (isEmpty2 && !isEmpty3) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            params.d = new d3.d_2(4);
            params.f = new ArrayList();
            params.e = com.google.android.gms.internal.play_billing.r_2.i(productDetailsParamsList2);
            // PURCHASING is published before launch. Only a non-zero response code is passed on
            // here.
            billing.state = PurchaseState.PURCHASING;
            billing.notifyStateChanged();
            J0.g_2 it2 = billing.billingClient.b(activity, params);
            if (it2.a != 0) {
                billing.onBillingResult(it2);
            }
        }
    }
}
