/*
 * Records one purchase attempt in analytics storage and returns a reference to it. It does nothing
 * when analytics is disabled or the shared state version has changed since the callable was
 * created. Otherwise it makes sure a lasting "purchase_epoch" id exists. It then stores the
 * paywall tracking fields, plus that epoch, the installation id and the app version, under a new
 * random event id. The result is {"ref": eventId}.
 */
package app.aurora;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;


public final class PurchaseCallable implements Callable {

    public final AnalyticsManager owner;
    public final long cohort;
    public final PaywallTracking payload;

    public PurchaseCallable(AnalyticsManager analyticsManager, long stateVersion, PaywallTracking tracking) {
        owner = analyticsManager;
        cohort = stateVersion;
        payload = tracking;
    }

    @Override
    public final java.lang.Object call() throws JSONException {
        AnalyticsManager analyticsManager = owner;
        long differenceTime = cohort;
        PaywallTracking context = payload;
        // A version captured at construction that no longer matches marks this call as stale, so
        // it returns null without writing.
        if (!AnalyticsManager.isEnabled() || differenceTime != AuroraWidgetHelper.stateVersion) return null;
        analyticsManager.init();
        String attemptId = analyticsManager.storage.getMetadata("purchase_epoch", null);
        // The epoch id is created on the first attempt and reused by every later attempt.
        if (attemptId == null) {
            attemptId = UUID.randomUUID().toString();
            analyticsManager.storage.putMetadata("purchase_epoch", attemptId);
        }
        String eventId = UUID.randomUUID().toString();
        JSONObject fields = new JSONObject(context.toMap())
                .put("epoch", attemptId)
                .put("installation", analyticsManager.installationId)
                .put("version", "3.4");
        // Each attempt gets its own key, "purchase_attempt_" plus a fresh UUID, so attempts never
        // overwrite each other.
        analyticsManager.storage.putMetadata(TextUtil.concat("purchase_attempt_", eventId), fields.toString());
        return new JSONObject().put("ref", eventId);
    }
}
