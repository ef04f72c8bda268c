package app.aurora;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0 sends a "tap" event, kind 2 a stored receipt envelope. Any other kind sends a banner event, and only while lastTapTime is
 * negative. Both need the tracker to be enabled.
 */
public final class AnalyticsTask implements ThrowingTask {
    public final int kind;
    public final AnalyticsManager analytics;
    public final String eventName;
    public final String source;
    public final LinkedHashMap params;
    public final long timestamp;
    /** Receipt role: the stored event envelope and what runs once it is recorded. */
    public final JSONObject envelope;
    public final Runnable onRecorded;

    public AnalyticsTask(AnalyticsManager analyticsManager, String eventName, String source, LinkedHashMap params, long timestamp, int kind) {
        this.kind = kind;
        this.analytics = analyticsManager;
        this.eventName = eventName;
        this.source = source;
        this.params = params;
        this.timestamp = timestamp;
        this.envelope = null;
        this.onRecorded = null;
    }

    /**
     * Receipt role (ReportSubmitter's role 0): records a stored event envelope in the session,
     * then runs onRecorded, which drops the receipt from the review store.
     */
    public AnalyticsTask(int role, AnalyticsManager analyticsManager, JSONObject envelope, Runnable onRecorded) {
        this.kind = 2;
        this.analytics = analyticsManager;
        this.eventName = null;
        this.source = null;
        this.params = null;
        this.timestamp = 0L;
        this.envelope = envelope;
        this.onRecorded = onRecorded;
    }

    @Override
    public final void run() throws IOException, JSONException {
        switch (this.kind) {
            case 0:
                AnalyticsTracker session = this.analytics.session;
                if (session.enabled) {
                    session.sendEvent("tap", this.eventName, this.source, this.params, this.timestamp);
                }
                return;
            case 2:
                if (this.analytics.session.enabled) {
                    this.analytics.session.sendRawEvent(this.envelope);
                    this.onRecorded.run();
                }
                return;
            default:
                AnalyticsTracker bannerSession = this.analytics.session;
                if (bannerSession.enabled && bannerSession.lastTapTime < 0) {
                    // The argument order differs from kind 0. Here the event name comes first and
                    // "enlil_banner" is the third argument.
                    bannerSession.sendEvent(this.eventName, this.source, "enlil_banner", this.params, this.timestamp);
                }
                return;
        }
    }
}
