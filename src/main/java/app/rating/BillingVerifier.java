package app.rating;

import android.content.Context;

import app.aurora.StringPair;
import app.dispatch.ApiClient;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Talks to the billing backend (api.example/android/billing/) and checks what it answers before
 * anything is stored. A status snapshot holds "server_time", "pro" and "legacy_features".
 */
public final class BillingVerifier {
    public final Context context;
    /** The billing HTTP client; both names are used by the callers. */
    public final ApiClient client;
    public final ApiClient apiClient;
    /** Identity of this installation, registered before requests that carry it. */
    public StringPair identity;

    public BillingVerifier(Context context) {
        this.context = context.getApplicationContext();
        this.client = new ApiClient(this.context, 0);
        this.apiClient = this.client;
    }

    /**
     * A server answer with "success": false or carrying "error" is refused; any other answer must
     * be a valid snapshot.
     */
    public static void checkResponse(JSONObject response) throws IOException {
        if (response == null || !response.optBoolean("success", true) || response.has("error")) {
            throw new IOException("Billing response rejected");
        }
        verify(response);
    }

    /**
     * A snapshot needs a pro object with a boolean active, and legacy_features, when present, is an
     * array. An active pro also needs kind, state, verified_at and a UTC server_time, which the
     * entitlement rules read. Anything else throws.
     */
    public static void verify(JSONObject snapshot) throws IOException {
        try {
            if (snapshot.has("legacy_features") && snapshot.optJSONArray("legacy_features") == null) {
                throw new IOException("Invalid billing snapshot");
            }
            JSONObject pro = snapshot.getJSONObject("pro");
            if (pro.getBoolean("active")) {
                pro.getString("kind");
                pro.getString("state");
                pro.getString("verified_at");
                if (!snapshot.getString("server_time").matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z")) {
                    throw new IOException("Invalid billing snapshot");
                }
            }
        } catch (org.json.JSONException e) {
            throw new IOException("Invalid billing snapshot", e);
        }
    }

    public void registerIdentity(StringPair identity) {
        this.identity = identity;
    }

    /** Adds the package and, once registered, the installation id to a request body. */
    public void addCommonParams(JSONObject request) throws org.json.JSONException {
        request.put("package_name", context.getPackageName());
        if (identity != null) {
            request.put("installation_id", identity.first);
        }
    }

    public void prepareRequest(JSONObject request) throws org.json.JSONException {
        addCommonParams(request);
    }
}
