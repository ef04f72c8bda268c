package app.aurora;

import app.prefs.MultiRoleHolder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsTracker {
    public final MultiRoleHolder client;
    public boolean enabled;
    public long eventSeq;
    public long lastEventTime = -1L;
    public long lastTapTime = -1L;

    public String screenReason = "other";
    public long screenTime;
    public String source = "other";
    public String encryption;

    public AnalyticsTracker(MultiRoleHolder client) {
        this.client = client;
    }

    public final void sendEvent(String type, String screen, String target, LinkedHashMap params, long timestampMs) throws IOException, JSONException {
        // At the unsigned 32-bit limit a new random UUID replaces the session id and numbering
        // restarts, so the next event is 1.
        if (this.eventSeq >= 4294967295L) {
            this.encryption = UUID.randomUUID().toString();
            this.eventSeq = 0L;
        }
        // Events carry eventSeq + 1, and the counter only advances at the end, so if insert
        // throws, the same number is reused.
        JSONObject event = AnalyticsParams.build(this.eventSeq + 1, type, screen, target, params, timestampMs);
        String sessionId = this.encryption;
        StatisticsClient statistics = (StatisticsClient) this.client.value;
        if (!StatisticsClient.isEnabled()) {
            throw new IOException("statistics_disabled");
        }
        statistics.store.insert(statistics.installationId, sessionId, "3.4", event);
        // Upload and flush errors are swallowed; the event is already stored, so the counter still
        // advances.
        try {
            if (StatisticsClient.isEnabled()) {
                StatisticsTask upload = new StatisticsTask(statistics, 1);
                // A RuntimeException from the upload trips FailSafe, and while tripped later
                // events skip the immediate upload.
                if (!FailSafe.tripped.get()) {
                    try {
                        upload.run();
                    } catch (RuntimeException e) {
                        FailSafe.trip();
                    }
                }
            }
            if (statistics.store.pendingCount() >= 20) {
                statistics.flush();
            }
        } catch (Exception e) {
        }
        this.eventSeq++;
    }

    public final void sendScreenLeave(String reason, long now, long leaveTimestampMs) throws IOException, JSONException {
        // Nothing is sent while screenReason is "other".
        if (!"other".equals(screenReason)) {
            // The duration is clamped to 0..4294967295 ms, so a clock going backwards sends 0.
            // Unknown reasons are sent as "navigation".
            LinkedHashMap params = AnalyticsParams.withDuration(Math.min(4294967295L, Math.max(0L, now - screenTime)), "duration_ms");
            params.put("reason", !AnalyticsParams.KNOWN_REASONS.contains(reason) ? "navigation" : reason);
            sendEvent("screen_leave", screenReason, null, params, leaveTimestampMs);
        }
    }

    public final void sendTap(String target, LinkedHashMap params, long timestampMs) throws IOException, JSONException {
        if (enabled) {
            // Attributed to screenReason only when a screen is known and lastTapTime is negative;
            // otherwise "app_entry".
            sendEvent("tap", !"other".equals(screenReason) && lastTapTime < 0 ? screenReason : "app_entry", target, params, timestampMs);
        }
    }

    public final void sendRawEvent(JSONObject envelope) throws IOException, JSONException {
        if (!enabled) {
            return;
        }

        AnalyticsParams.validate(envelope);
        // Copied through a string, so setting event_seq and normalizing leave the caller's
        // envelope unchanged.
        JSONObject event = new JSONObject(envelope.getJSONObject("event").toString());
        event.put("event_seq", eventSeq + 1);
        AnalyticsParams.normalize(event);

        String installationId = envelope.optString("installation", null);
        String sessionId = encryption;
        String appVersion = envelope.getString("app_version");

        StatisticsClient statistics = (StatisticsClient) this.client.value;
        if (!StatisticsClient.isEnabled()) {
            throw new IOException("statistics_disabled");
        }
        // An installation id in the envelope takes precedence over the client's own.
        statistics.store.insert(installationId == null ? statistics.installationId : installationId, sessionId, appVersion, event);
        try {
            if (StatisticsClient.isEnabled()) {
                StatisticsTask upload = new StatisticsTask(statistics, 1);
                if (!FailSafe.tripped.get()) {
                    try {
                        upload.run();
                    } catch (RuntimeException e) {
                        FailSafe.trip();
                    }
                }
            }
            if (statistics.store.pendingCount() >= 20) {
                statistics.flush();
            }
        } catch (Exception e) {
        }
        eventSeq++;
    }
}
