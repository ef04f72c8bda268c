package app.aurora;

import android.view.View;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * e() queries billing product details, and run() fetches a forecast. The owner, payload and view
 * fields hold different types for each.
 */
public final class CoordinateTask implements ResultTask, X1.h {
    public final int index;
    public final Object owner;
    public final Object payload;
    public final Object view;

    public CoordinateTask(KpForecastFragment owner, String[] payload, View view, int index) {
        this.owner = owner;
        this.payload = payload;
        this.view = view;
        this.index = index;
    }

    public CoordinateTask(int index, Object owner, Object payload, Object view) {
        this.owner = owner;
        this.index = index;
        this.payload = payload;
        this.view = view;
    }

    /**
     * Sends one async product-details query per product type. The same one-element array goes to
     * both callbacks, so they share one mutable value.
     */
    @Override public void e(Object result) {
        int token = this.index;
        BillingManager billingManager = (BillingManager) this.owner;
        billingManager.getClass();
        int[] obscuredPackage = { 2 };
        String[] obscuredUri = { "subs", "inapp" };
        for (int i = 0; i < 2; i++) {
            String productType = obscuredUri[i];
            // The subscription type maps to the subscription product ID, and any other type maps
            // to the one-time product.
            String productId = "subs".equals(productType) ? "aurora_pro" : "com.example.auroraalerts.all";
            J0.l_2 queryParams = new J0.l_2();
            E0.t_2 originalJson = new E0.t_2(3);
            originalJson.o = productId;
            originalJson.p = productType;
            if ("first_party".equals(productType)) {
                throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
            }
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be provided.");
            }
            List<J0.m_2> productList = Collections.singletonList(new J0.m_2(originalJson));
            if (productList == null || productList.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            // play_pass_subs is ignored when checking that all products share one type.
            HashSet<String> productTypeNames = new HashSet<>();
            for (J0.m_2 product : productList) {
                if (!"play_pass_subs".equals(product.b)) {
                    productTypeNames.add(product.b);
                }
            }
            if (productTypeNames.size() > 1) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            }
            queryParams.a = com.google.android.gms.internal.play_billing.r_2.i(productList);
            if (queryParams.a == null) {
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            }
            // The params passed to the client carry only the product list from queryParams.
            J0.l_2 sharedPreferences = new J0.l_2();
            sharedPreferences.a = queryParams.a;
            EnumMap baseName = (EnumMap) this.payload;
            DispatchRunnable callback = (DispatchRunnable) this.view;
            RetryResponseCallback iPlayBillingServiceCallback = new RetryResponseCallback(billingManager, token, productType, baseName, obscuredPackage, callback);
            billingManager.billingClient.c(sharedPreferences, iPlayBillingServiceCallback);
        }
        return;
    }

    /**
     * payload[0] and payload[1] are parsed as latitude and longitude. Any parse or fetch failure
     * is swallowed and nothing is posted. The result is posted to the view's thread, and the
     * return value is always null.
     */
    @Override public Object run() {
        String[] subscriber = (String[]) this.payload;
        View callback = (View) this.view;
        int token = this.index;
        ExecutorService pool = KpForecastFragment.fetchPool;
        KpForecastFragment settings = (KpForecastFragment) this.owner;
        settings.getClass();
        try {
            ParsedList result = ForecastCache.defaultCache.getForecast(Double.parseDouble(subscriber[0]), Double.parseDouble(subscriber[1]));
            callback.post(new AlertTask(settings, callback, token, result, 5));
        } catch (Exception ignored) {
        }
        return null;
    }
}
