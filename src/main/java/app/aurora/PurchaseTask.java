/*
 * Background billing work in two modes chosen by the constructor. Mode 0 builds a checkout intent
 * and stores it in the billing cache. Mode 1 restores purchases through a server request and marks
 * the unlocked products in preferences. Fields typed Object are cast per mode, so each
 * constructor's argument types decide the casts in call. Both modes throw IOException when
 * checkoutId no longer equals billing.requestId, so a newer request makes older tasks stop.
 */
package app.aurora;

import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.ApiClient;
import app.rating.BillingVerifier;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PurchaseTask implements Callable {
    /**
     * 0 selects checkout; call treats any other value as restore.
     */
    public final int mode;
    public final BillingManager billing;
    /**
     * Holds the account id for checkout and the TaskCompletionSource for restore; plan, products
     * and callback are likewise reused between modes.
     */
    public final Object payload;
    public final String checkoutId;
    public final Object plan;
    public final Object products;
    public final Object callback;

    public PurchaseTask(final BillingManager billing, final String checkoutId, final SubscriptionPeriod plan, final String payload, final ArrayList products, final PaywallTracking callback) {
        this.mode = 0;
        this.billing = billing;
        this.checkoutId = checkoutId;
        this.plan = plan;
        this.payload = payload;
        this.products = products;
        this.callback = callback;
    }

    public PurchaseTask(final BillingManager billing, final TaskCompletionSource payload, final String checkoutId, final StringPair plan, final String[] products, final Task callback) {
        this.mode = 1;
        this.billing = billing;
        this.payload = payload;
        this.checkoutId = checkoutId;
        this.plan = plan;
        this.products = products;
        this.callback = callback;
    }

    // Mode 0 prepares a checkout intent, otherwise purchases are restored.
    @Override
    public Object call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (mode) {
            case 0:
                final BillingManager billing = this.billing;
                final String checkoutId = this.checkoutId;
                final SubscriptionPeriod plan = (SubscriptionPeriod) this.plan;
                final String accountId = (String) payload;
                final ArrayList baselinePurchases = (ArrayList) products;
                final PaywallTracking listener = (PaywallTracking) callback;
                // Stops before any hashing or analytics work if a newer checkout replaced this
                // one.
                if (!checkoutId.equals(billing.requestId)) {
                    throw new IOException("Checkout cancelled");
                }
                // Baseline tokens and the ids are put through ScheduleUtils.sha256Hex rather than
                // stored as given.
                final JSONArray hashedBaselinePurchases = new JSONArray();
                for (final Object purchaseToken : baselinePurchases) {
                    hashedBaselinePurchases.put(ScheduleUtils.sha256Hex((String) purchaseToken));
                }
                // The product field uses the all-products key only for
                // SubscriptionPeriod.LIFETIME; phase starts as prepared.
                final JSONObject intent = new JSONObject()
                        .put("attempt", checkoutId)
                        .put("product", plan == SubscriptionPeriod.LIFETIME ? "com.sampledev.auroraalerts.all" : "aurora_pro")
                        .put("plan", plan.id)
                        .put("account", ScheduleUtils.sha256Hex(accountId))
                        .put("profile", ScheduleUtils.sha256Hex(checkoutId))
                        .put("baseline", hashedBaselinePurchases)
                        .put("phase", "prepared");
                final AnalyticsManager analyticsManager = AnalyticsManager.instance;
                JSONObject analytics = null;
                // Analytics is gathered on the manager's executor for the current state version
                // and awaited for at most 2 seconds; a timeout or any failure leaves it null, and
                // the intent is saved without it.
                if (analyticsManager != null && AnalyticsManager.isEnabled()) {
                    final long stateVersion = AuroraWidgetHelper.stateVersion;
                    try {
                        analytics = (JSONObject) analyticsManager.executor.submit(new PurchaseCallable(analyticsManager, stateVersion, listener)).get(2L, TimeUnit.SECONDS);
                    } catch (final Exception ignored) {
                        // Analytics are optional for the checkout intent.
                    }
                }
                if (analytics != null) {
                    intent.put("analytics", analytics);
                }
                // Stamped after the possibly slow analytics wait.
                intent.put("created_at", System.currentTimeMillis());
                // Stored in the cache before it is returned.
                billing.cache.setCheckout(intent);
                return intent;
            default:
                final BillingManager restoreBilling = this.billing;
                final TaskCompletionSource callback = (TaskCompletionSource) this.payload;
                final String restoreCheckoutId = this.checkoutId;
                final StringPair pair = (StringPair) this.plan;
                final String[] restoreProducts = (String[]) products;
                final Task storeTokenCallback = (Task) this.callback;
                // Gives up if the completion source already finished, restoring was turned off, or
                // a newer request id took over.
                if (callback.getTask().isComplete() || !restoreBilling.restoring || !restoreCheckoutId.equals(restoreBilling.requestId)) {
                    throw new IOException("Restore cancelled");
                }
                final BillingVerifier verifier = restoreBilling.sessionStore;
                final String productId = restoreProducts[0];
                final String purchaseToken = restoreProducts[1];
                // Task.getResult throws unless the integrity task finished successfully.
                final String integrityToken = (String) storeTokenCallback.getResult();
                final String pairValue = pair.second;
                final JSONObject request = new JSONObject()
                        .put("product_id", productId)
                        .put("purchase_token", purchaseToken)
                        .put("integrity_token", integrityToken);
                verifier.prepareRequest(request);
                // pair.second goes with the request, and the reply is checked before anything is
                // kept.
                final JSONObject response = ((ApiClient) verifier.client).sendBillingRequest("restore.php", pairValue, request);
                BillingVerifier.checkResponse(response);
                // Checked again after the network round trip, so a restore cancelled in the
                // meantime saves nothing.
                if (callback.getTask().isComplete() || !restoreBilling.restoring || !restoreCheckoutId.equals(restoreBilling.requestId)) {
                    throw new IOException("Restore cancelled");
                }
                // The snapshot is saved before parsing; a reply without pro or legacy_features
                // then throws JSONException after the save.
                restoreBilling.cache.saveSnapshot(response);
                BillingVerifier.checkResponse(response);
                final HashSet set = new HashSet<>();
                final JSONObject pro = response.getJSONObject("pro");
                // An active lifetime plan unlocks every product.
                if (pro.getBoolean("active") && "lifetime".equals(pro.getString("kind"))) {
                    final String[] suffixes = {"all", "ovation", "kp", "solar", "unlock27"};
                    for (int i = 0; i < 5; i++) {
                        set.add("com.sampledev.auroraalerts." + suffixes[i]);
                    }
                }
                final JSONArray legacyFeatures = response.getJSONArray("legacy_features");
                // Each known legacy feature name maps to one product key; unknown names are
                // ignored, and the set merges duplicates.
                for (int i = 0; i < legacyFeatures.length(); i++) {
                    final Object feature = legacyFeatures.get(i);
                    if ("local_welvabex".equals(feature)) {
                        set.add("com.sampledev.auroraalerts.ovation");
                    }
                    if ("kp_alerts".equals(feature)) {
                        set.add("com.sampledev.auroraalerts.kp");
                    }
                    if ("solar_wind_alerts".equals(feature)) {
                        set.add("com.sampledev.auroraalerts.solar");
                    }
                    if ("forecast_27_days".equals(feature)) {
                        set.add("com.sampledev.auroraalerts.unlock27");
                    }
                }
                // Each key gets its own editor and apply and is written as "1"; nothing here
                // clears a key, and with an empty set nothing is written but the response is still
                // returned.
                for (final Iterator iterator = Collections.unmodifiableSet(set).iterator(); iterator.hasNext();) {
                    final String productKey = (String) iterator.next();
                    AppPrefs.getInstance(restoreBilling.context);
                    final SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
                    editor.putString(productKey, "1");
                    editor.apply();
                }
                return response;
        }
    }
}
