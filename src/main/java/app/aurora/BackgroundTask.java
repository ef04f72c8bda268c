/*
 * Runs one of three background jobs chosen by kind, with its arguments passed untyped in primary,
 * secondary and tertiary and cast back inside call. Kind 0 hands a receipt request and a string to
 * RequestManager.fetchUrl and returns its result. Kind 1 writes a record id into one saved system
 * report while holding the store's lock. Kind 2 verifies a purchase with the server, moves the
 * saved checkout through the verifying and acknowledging phases and returns the server response.
 * Any other kind throws IllegalStateException.
 */
package app.aurora;

import app.dispatch.ApiClient;

import app.rating.BillingVerifier;
import app.rating.ReportClient;
import app.rating.RatingStateHolder;
import app.rating.ReviewState;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Callable {
    public final Object secondary;
    public final Object tertiary;
    public final Object primary;
    /**
     * Selects the branch in call; the three argument fields must hold the types that branch casts
     * them to, otherwise call fails with ClassCastException.
     */
    public final int kind;

    public BackgroundTask(int i, Object object, Object object2, Object object3) {
        this.kind = i;
        this.primary = object;
        this.secondary = object2;
        this.tertiary = object3;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (kind) {
            case 0:
                return ((RequestManager)this.primary).fetchUrl((ReceiptRequest)this.secondary, (String)this.tertiary);

            case 1:
                ReportClient client = (ReportClient)this.primary;
                Map.Entry entry = (Map.Entry)this.secondary;
                String rid = (String) this.tertiary;
                // The report store is reached through the client's submitter; a missing
                // systemReports object, or a key not present in it, leaves the state unchanged and
                // nothing is saved.
                RatingStateHolder store = ((ReportSubmitter) client.submitter).reportStore;
                String key = (String) entry.getKey();
                String value = rid;
                synchronized (store) {
                    // Edits a copy made by a JSON round trip, so the held state changes only
                    // through saveState. The work runs on the store's monitor so another update
                    // synchronized on the same store cannot run between the read and the save.
                    JSONObject obj = new JSONObject(((JSONObject) store.state).toString());
                    JSONObject reports = obj.optJSONObject("systemReports");
                    if (reports != null && reports.has(key)) {
                        JSONObject info = reports.getJSONObject(key);
                        info.put("record_id", ReviewState.parseCommandId(value));
                        store.saveState(obj);
                    }
                }
                return null;

            case 2:
                BillingManager mgr = (BillingManager) primary;
                JSONObject item = (JSONObject) secondary;
                Purchase purchase = (Purchase) tertiary;

                // The purchase token and the verifying phase are saved in the checkout before any
                // network call, so the stored checkout already carries the token if verification
                // fails.
                item.put("token", purchase.getPurchaseToken()).put("phase", "verifying");
                mgr.cache.setCheckout(item);

                StringPair creds = mgr.cache.getOrCreateIdentity();
                BillingVerifier validator = mgr.sessionStore;

                String productId = item.getString("product");
                String token = purchase.getPurchaseToken();

                String userId = creds.second;
                String endpoint = "verify.php";
                // The request body carries the product id and purchase token plus the verifier's
                // common parameters, and is sent to verify.php under the user id taken from the
                // identity pair's second value.
                JSONObject payload = new JSONObject()
                        .put("product_id", productId)
                        .put("purchase_token", token);
                validator.addCommonParams(payload);
                JSONObject response = ((ApiClient) validator.apiClient)
                        .sendBillingRequest(endpoint, userId, payload);
                BillingVerifier.checkResponse(response);

                // The server snapshot is saved as soon as checkResponse returns, even if the pro
                // checks below then reject the purchase.
                mgr.cache.saveSnapshot(response);

                JSONObject summary = response.getJSONObject("pro");
                boolean isActive = summary.getBoolean("active");
                String expectedProduct = item.getString("product");
                boolean match1 = expectedProduct.equals(summary.optString("product_id"));
                // The plan must equal base_plan_id only for the aurora_pro product; other products
                // always pass this check. Example: product aurora_pro with plan monthly against
                // base_plan_id yearly makes match2 false and the purchase is rejected.
                boolean match2 = !"aurora_pro".equals(item.getString("product"))
                        || item.getString("plan").equals(summary.optString("base_plan_id"));

                // An inactive status, a different product_id or a mismatched plan each end the
                // task with an IOException, leaving the checkout in the verifying phase.
                if (!isActive || !match1 || !match2) {
                    throw new IOException("Purchase not active");
                }

                // The confirmation time is set only the first time, so a repeated verification
                // keeps the original timestamp that is passed to analytics below.
                if (!item.has("confirmed_at")) {
                    item.put("confirmed_at", System.currentTimeMillis());
                    mgr.cache.setCheckout(item);
                }

                JSONObject analytics = item.optJSONObject("analytics");
                String product = item.getString("product");
                String token2 = purchase.getPurchaseToken();
                long confirmed = item.getLong("confirmed_at");

                AnalyticsManager am = AnalyticsManager.instance;
                // Analytics is reported only when the manager instance exists, reporting is
                // enabled and the checkout carries an analytics object.
                if (am != null && AnalyticsManager.isEnabled() && analytics != null) {
                    PurchaseRetryTask up = new PurchaseRetryTask(am, AuroraWidgetHelper.stateVersion, analytics, product, token2, confirmed);
                    try {
                        // Waits at most 2 seconds; a timeout or any failure of the analytics task
                        // is ignored, so confirmation still proceeds to acknowledging.
                        am.executor.submit(up).get(2, TimeUnit.SECONDS);
                    } catch (Exception ex) {}
                }

                // The acknowledging phase is saved only after every check above has passed.
                item.put("phase", "acknowledging");
                mgr.cache.setCheckout(item);
                return response;

            default:
                // The WorkManager tag query merged in here is the library's own and was cut.
                throw new IllegalStateException("BackgroundTask kind " + kind);
        }
    }

}
