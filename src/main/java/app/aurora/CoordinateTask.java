/*
 * Serves as the callback for two unrelated flows, reading its four loosely typed fields
 * differently in each. As a success listener, it treats owner as a BillingManager and sends one
 * product-details query per product type, "subs" and "inapp". Both queries get a
 * RetryResponseCallback that shares the same EnumMap, Runnable and one-element int array. As a
 * ResultTask, compute() treats owner as a KpForecastFragment and parses two doubles from a String
 * array. It fetches a forecast from the default cache and posts an AlertTask in mode 5 to the
 * view.
 */
package app.aurora;

import android.view.View;

import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;

public final class CoordinateTask implements ResultTask, com.google.android.gms.tasks.OnSuccessListener<Object> {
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

    @Override public void onSuccess(Object result) {
        int token = this.index;
        BillingManager billingManager = (BillingManager) this.owner;
        billingManager.getClass();
        // One array is passed to both callbacks, so they share a cell whose value starts at 2, the
        // number of queries the loop sends.
        int[] obscuredPackage = { 2 };
        String[] obscuredUri = { "subs", "inapp" };
        for (int i = 0; i < 2; i++) {
            String productType = obscuredUri[i];
            // The product type picks the product id: "subs" queries the subscription id, and
            // "inapp" queries the lifetime id.
            String productId = "subs".equals(productType) ? "aurora_pro" : "com.example.auroraalerts.all";
            com.android.billingclient.api.QueryProductDetailsParams queryParams =
                    com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.singletonList(
                                    com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(productId).setProductType(productType).build()))
                            .build();
            EnumMap baseName = (EnumMap) this.payload;
            Runnable callback = (Runnable) this.view;
            RetryResponseCallback iPlayBillingServiceCallback = new RetryResponseCallback(billingManager, token, productType, baseName, obscuredPackage, callback);
            billingManager.billingClient.queryProductDetailsAsync(queryParams, iPlayBillingServiceCallback);
        }
        return;
    }

    @Override public Object compute() {
        String[] subscriber = (String[]) this.payload;
        View callback = (View) this.view;
        int token = this.index;
        ExecutorService pool = KpForecastFragment.fetchPool;
        KpForecastFragment settings = (KpForecastFragment) this.owner;
        settings.getClass();
        try {
            // Elements 0 and 1 are parsed as doubles. A short array, a non-numeric string or a
            // failing fetch lands in the empty catch, so nothing is posted.
            ParsedList result = ForecastCache.defaultCache.getForecast(Double.parseDouble(subscriber[0]), Double.parseDouble(subscriber[1]));
            // View.post runs the AlertTask on the view's UI thread, which is not the worker thread
            // that ran the fetch.
            callback.post(new AlertTask(settings, callback, token, result, 5));
        } catch (Exception ignored) {
        }
        return null;
    }
}
