/*
 * Records analytics events for the current session. Each send builds a numbered event and stores
 * it through the AnalyticsManager held in client.delegate. It then tries an immediate upload, and
 * flushes once 20 or more events are stored. eventSeq is shared by sendEvent and sendRawEvent and
 * advances only after the store returns. The screen and tap helpers build screen names and
 * parameters from currentScreen, screenEnterTime and lastTapTime, then pass them to sendEvent.
 */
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
    /**
     * -1 means no tap is recorded yet; sendTap attributes a tap to currentScreen only while this
     * stays negative.
     */
    public long lastTapTime = -1L;

    public String currentScreen = "other";
    public long screenEnterTime;
    public String source = "other";
    public String sessionId;

    public AnalyticsTracker(MultiRoleHolder client) {
        this.client = client;
    }

    public final void sendEvent(String type, String screen, String target, LinkedHashMap params, long timestampMs) throws IOException, JSONException {
        // When the counter reaches 4294967295 (the largest unsigned 32-bit value), a fresh session
        // id is drawn and numbering restarts, so events in one session are numbered 1 to
        // 4294967295.
        if (this.eventSeq >= 4294967295L) {
            this.sessionId = UUID.randomUUID().toString();
            this.eventSeq = 0L;
        }
        JSONObject event = AnalyticsParams.buildEvent(this.eventSeq + 1, type, screen, target, params, timestampMs);
        String sessionId = this.sessionId;
        AnalyticsManager statistics = (AnalyticsManager) this.client.delegate;
        // This runs after buildEvent, so that call's errors surface first; a disabled manager then
        // throws before anything is stored.
        if (!AnalyticsManager.isEnabled()) {
            throw new IOException("statistics_disabled");
        }
        statistics.storage.insertEvent(statistics.installationId, sessionId, "3.4", event);
        try {
            if (AnalyticsManager.isEnabled()) {
                EventClient upload = new EventClient(statistics, 1);
                // A RuntimeException from the upload warns once, and after that later
                // events skip the immediate upload.
                if (!WorkScheduler.schedulerWarned.get()) {
                    try {
                        upload.run();
                    } catch (RuntimeException e) {
                        WorkScheduler.logSchedulerUnavailable();
                    }
                }
            }
            // Reaching 20 stored events triggers a flush. Any exception in this block is
            // swallowed, so a stored event still advances the sequence.
            if (statistics.storage.countEvents() >= 20) {
                statistics.flushPending();
            }
        } catch (Exception e) {
        }
        // This is reached only after insertEvent returns; if the insert throws, the next event
        // reuses the same number.
        this.eventSeq++;
    }

    public final void sendScreenLeave(String reason, long now, long leaveTimestampMs) throws IOException, JSONException {
        // Nothing is sent while currentScreen is "other".
        if (!"other".equals(currentScreen)) {
            // Time on screen is clamped to 0..4294967295 ms. For example, enter 2000 and now 5000
            // give 3000, and a clock that went backwards gives 0.
            LinkedHashMap params = AnalyticsParams.singletonMap(Math.min(4294967295L, Math.max(0L, now - screenEnterTime)), "duration_ms");
            // A reason that is not in REASONS is sent as "navigation".
            params.put("reason", !AnalyticsParams.REASONS.contains(reason) ? "navigation" : reason);
            sendEvent("screen_leave", currentScreen, null, params, leaveTimestampMs);
        }
    }

    public final void sendTap(String target, LinkedHashMap params, long timestampMs) throws IOException, JSONException {
        if (enabled) {
            // Attributed to currentScreen only when a screen is known and lastTapTime is negative;
            // otherwise "app_entry".
            sendEvent("tap", !"other".equals(currentScreen) && lastTapTime < 0 ? currentScreen : "app_entry", target, params, timestampMs);
        }
    }

    public final void sendRawEvent(JSONObject envelope) throws IOException, JSONException {
        if (!enabled) {
            return;
        }

        AnalyticsParams.validateDraft(envelope);
        // The event is copied through a string round trip, so adding event_seq leaves the caller's
        // envelope unchanged.
        JSONObject event = new JSONObject(envelope.getJSONObject("event").toString());
        event.put("event_seq", eventSeq + 1);
        AnalyticsParams.validateEvent(event);

        // The null default means an envelope without an installation falls back to the manager's
        // own id in the insert below.
        String installationId = envelope.optString("installation", null);
        String sessionId = this.sessionId;
        String appVersion = envelope.getString("app_version");

        AnalyticsManager statistics = (AnalyticsManager) this.client.delegate;
        if (!AnalyticsManager.isEnabled()) {
            throw new IOException("statistics_disabled");
        }
        statistics.storage.insertEvent(installationId == null ? statistics.installationId : installationId, sessionId, appVersion, event);
        try {
            if (AnalyticsManager.isEnabled()) {
                EventClient upload = new EventClient(statistics, 1);
                if (!WorkScheduler.schedulerWarned.get()) {
                    try {
                        upload.run();
                    } catch (RuntimeException e) {
                        WorkScheduler.logSchedulerUnavailable();
                    }
                }
            }
            if (statistics.storage.countEvents() >= 20) {
                statistics.flushPending();
            }
        } catch (Exception e) {
        }
        eventSeq++;
    }
}
