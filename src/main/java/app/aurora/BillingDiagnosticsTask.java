/*
 * Builds one JSON diagnostics report about billing each time call runs. It starts with app and
 * phase fields, then adds an environment block (device, installer, two service packages, signing
 * certificate hashes). After that come the billing error, installation id, saved server snapshot,
 * legacy preference flags with effective unlock state, the pending checkout and the last restore
 * outcome. Each probe that can fail is wrapped on its own, so one failing source yields null or an
 * "unavailable" status for its field instead of aborting the whole report.
 */
package app.aurora;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingDiagnosticsTask implements Callable {
    public final BillingManager session;
    public final String billingPhase;
    /**
     * May be null; billing_error is then written as JSON null.
     */
    public final Exception billingError;
    /**
     * May be null; last_restore is then written as JSON null.
     */
    public final PurchaseResult restoreResult;

    public BillingDiagnosticsTask(BillingManager billingManager, String billingPhase, Exception billingError, PurchaseResult restoreResult) {
        this.session = billingManager;
        this.billingPhase = billingPhase;
        this.billingError = billingError;
        this.restoreResult = restoreResult;
    }

    @Override
    public final Object call() throws JSONException {
        BillingManager billingManager = this.session;
        EntitlementReader entitlementCache = billingManager.cache;
        JSONObject killThat = new JSONObject();
        // JSONObject.put returns the same object, so report, withEnvironment and killThat all name
        // one JSON tree, and later puts on killThat land in the same report.
        JSONObject report = killThat.put("app_version", "3.4").put("version_code", 57).put("collected_at_utc", AppUtils.formatUtc(System.currentTimeMillis())).put("billing_phase", this.billingPhase);
        JSONObject environment = new JSONObject();
        Context applicationContext = billingManager.context;
        JSONObject environmentInfo = environment.put("package", applicationContext.getPackageName()).put("build_type", "release").put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("timezone", TimeZone.getDefault().getID()).put("interface_language", ScheduleUtils.getAppLanguage(applicationContext)).put("integrity_project_configured", true);
        PackageManager packageManager = applicationContext.getPackageManager();
        try {
            Object installerPackageName = packageManager.getInstallerPackageName(applicationContext.getPackageName());
            if (installerPackageName == null) {
                // JSONObject.NULL is used rather than a Java null because put with a null value
                // removes the key, which would drop the field from the report.
                installerPackageName = JSONObject.NULL;
            }
            environmentInfo.put("installer", installerPackageName);
        } catch (Exception e) {
            environmentInfo.put("installer", JSONObject.NULL);
        }
        // Each package gets its own status object: "installed" with version name and code, or
        // "unavailable" when the package isn't found. From API 28 the long version code is read,
        // since the int field is deprecated there.
        for (String servicePackage : new String[]{"com.android.vending", "com.google.android.gms"}) {
            JSONObject packageStatus = new JSONObject();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(servicePackage, 0);
                packageStatus.put("status", "installed").put("version_name", packageInfo.versionName).put("version_code", Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                packageStatus.put("status", "unavailable");
            }
            environmentInfo.put(servicePackage, packageStatus);
        }
        try {
            String packageName = applicationContext.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            // The flag depends on the API level because the signer list is read from signingInfo
            // on 28 and later, and from the older signatures array before that.
            PackageInfo ownPackageInfo = packageManager.getPackageInfo(packageName, sdkInt >= 28 ? 134217728 : 64);
            Signature[] apkContentsSigners = sdkInt >= 28 ? ownPackageInfo.signingInfo.getApkContentsSigners() : ownPackageInfo.signatures;
            JSONArray certificateHashes = new JSONArray();
            for (Signature signature : apkContentsSigners) {
                // Each signer certificate is hashed separately, so an app signed with several keys
                // yields several hex strings in the array.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Masking with 255 stops sign extension: the byte -1 becomes 255 and prints
                    // "ff". Every byte gives exactly two lowercase hex digits, so a digest is 64
                    // characters.
                    sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                }
                certificateHashes.put(sb.toString());
            }
            environmentInfo.put("signing_certificate_sha256", certificateHashes);
        } catch (Exception e) {
            // Any failure here, such as a missing signer list, replaces the whole array with null.
            environmentInfo.put("signing_certificate_sha256", JSONObject.NULL);
        }
        JSONObject withEnvironment = report.put("environment", environmentInfo);
        Exception error = this.billingError;
        withEnvironment.put("billing_error", error == null ? JSONObject.NULL : AppUtils.errorToJson(applicationContext, error));
        try {
            String installationId = entitlementCache.getInstallationId();
            killThat.put("installation_id", installationId == null ? JSONObject.NULL : installationId);
        } catch (Exception e) {
            killThat.put("installation_id", JSONObject.NULL);
        }
        JSONObject savedServer = new JSONObject();
        try {
            JSONObject snapshot = entitlementCache.getSnapshot();
            if (snapshot == null) {
                savedServer.put("status", "not_saved");
            } else {
                // A stored snapshot goes through sanitizeProfile before it is included; a null
                // snapshot is reported as "not_saved".
                savedServer.put("status", "saved").put("snapshot", AppUtils.sanitizeProfile(snapshot));
            }
        } catch (Exception e) {
            savedServer.put("status", "unavailable");
        }
        killThat.put("saved_server", savedServer);
        JSONObject legacyFlags = new JSONObject();
        JSONObject effectiveAccess = new JSONObject();
        try {
            effectiveAccess.put("full_pro", AuroraWidgetHelper.hasAllUnlocked(applicationContext));
        } catch (Exception e) {
            effectiveAccess.put("full_pro", JSONObject.NULL);
        }
        Map<String, ?> all = AppPrefs.getInstance(applicationContext).getPrefs().getAll();
        for (String productId : new String[]{"com.example.auroraalerts.all", "com.example.auroraalerts.ovation", "com.example.auroraalerts.kp", "com.example.auroraalerts.solar", "com.example.auroraalerts.unlock27"}) {
            // The containsKey check writes absent keys as explicit JSON null, so every listed
            // product id always appears in legacy_flags.
            legacyFlags.put(productId, all.containsKey(productId) ? all.get(productId) : JSONObject.NULL);
            try {
                // Per-product unlock checks fail independently, so one exception nulls only that
                // product's entry.
                effectiveAccess.put(productId, AuroraWidgetHelper.isProductUnlocked(applicationContext, productId));
            } catch (Exception e) {
                effectiveAccess.put(productId, JSONObject.NULL);
            }
        }
        killThat.put("legacy_flags", legacyFlags).put("effective_access", effectiveAccess);
        try {
            JSONObject checkout = entitlementCache.getCheckout();
            // Only the product, plan and phase fields of a pending checkout are copied into the
            // report.
            killThat.put("pending_checkout", checkout == null ? JSONObject.NULL : AppUtils.copyFields(checkout, "product", "plan", "phase"));
        } catch (Exception e) {
            killThat.put("pending_checkout", new JSONObject().put("status", "unavailable"));
        }
        PurchaseResult purchaseResult = this.restoreResult;
        if (purchaseResult != null) {
            JSONArray failureList = new JSONArray();
            // Iterate over a copy so the result's list may change meanwhile
            ArrayList<FailureResult> failures = new ArrayList<>(purchaseResult.failures);
            int size = failures.size();
            for (int i = 0; i < size; i++) {
                FailureResult failure = failures.get(i);
                // Each failure contributes its cause serialized by errorToJson, with the failure
                // message added under "product".
                failureList.put(AppUtils.errorToJson(applicationContext, failure.cause).put("product", failure.message));
            }
            killThat.put("last_restore", new JSONObject().put("total", purchaseResult.total).put("restored", purchaseResult.restored).put("failures", failureList));
        } else {
            killThat.put("last_restore", JSONObject.NULL);
        }
        return killThat;
    }
}
