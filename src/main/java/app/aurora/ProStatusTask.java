/*
 * Runs one of three billing steps, chosen by mode, as a Callable. Every branch first gets the
 * identity from the session's cache through getOrCreateIdentity. Mode 0 posts to status.php with
 * the identity's second string as the auth token, checks the reply, saves it as a snapshot and
 * returns the JSON. Mode 1 registers the identity, then does the same request and returns
 * customer_id. It fails when pro is already active. Any other mode only registers the identity and
 * returns it.
 */
package app.aurora;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.dispatch.ApiClient;
import app.rating.BillingVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProStatusTask implements Callable<Object> {
    public final int mode;
    public final BillingManager session;

    public ProStatusTask(BillingManager session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object call() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (mode) {
            case 0:
                BillingManager session = this.session;
                EntitlementReader cache = session.cache;
                StringPair identity = cache.getOrCreateIdentity();
                BillingVerifier sessionStore = session.sessionStore;
                String authToken = identity.second;
                JSONObject status = ((ApiClient) sessionStore.client).sendBillingRequest("status.php", authToken, null);
                // The reply goes through checkResponse before saveSnapshot writes it to the cache.
                BillingVerifier.checkResponse(status);
                cache.saveSnapshot(status);
                return status;
            case 1:
                session = this.session;
                cache = session.cache;
                identity = cache.getOrCreateIdentity();
                BillingVerifier sessionStore2 = session.sessionStore;
                // Unlike mode 0, this branch registers the identity with the verifier before
                // asking for status.
                sessionStore2.registerIdentity(identity);
                authToken = identity.second;
                JSONObject currentStatus = ((ApiClient) sessionStore2.client).sendBillingRequest("status.php", authToken, null);
                BillingVerifier.checkResponse(currentStatus);
                cache.saveSnapshot(currentStatus);

                // With org.json, getJSONObject and getBoolean throw JSONException if "pro" or
                // "active" is missing, and call declares that exception.
                if (currentStatus.getJSONObject("pro").getBoolean("active")) {
                    // An active subscription ends this flow with an IOException carrying
                    // pro_already_active, so no customer id is returned.
                    throw new IOException("pro_already_active");
                }

                return currentStatus.getString("customer_id");
            // Every mode other than 0 and 1, negative values included, falls through to identity
            // registration alone.
            default:
                session = this.session;
                EntitlementReader cacheCopy = session.cache;
                StringPair currentIdentity = cacheCopy.getOrCreateIdentity();
                session.sessionStore.registerIdentity(currentIdentity);
                return currentIdentity;
        }
    }
}
