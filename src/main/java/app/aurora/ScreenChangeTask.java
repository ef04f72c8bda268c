/*
 * Records a screen change in analytics as a ThrowingTask, using values captured when the change
 * happened. It compares screen with the tracker's current source. For chart events it sends an
 * open_map or open_chart tap, and it sends forecast_period when the forecast period changes. It
 * then takes the pending navigation source from AnalyticsManager. If tracking is enabled and the
 * screen or source changed, it sends a leave event for the old screen, updates the tracker's
 * screen, source and enter time, and sends screen_view with extra parameters for some screens.
 */
package app.aurora;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

public final class ScreenChangeTask implements ThrowingTask {
    public final AnalyticsManager analytics;
    public final String screen;
    public final boolean chartEvent;
    public final String screenName;
    public final String chartType;
    public final long eventTime;
    public final long enterTime;
    public final PaywallTracking paywall;

    public ScreenChangeTask(AnalyticsManager analytics, String screen, boolean chartEvent, String screenName, String chartType, long eventTime, long enterTime, PaywallTracking paywall) {
        this.analytics = analytics;
        this.screen = screen;
        this.chartEvent = chartEvent;
        this.screenName = screenName;
        this.chartType = chartType;
        this.eventTime = eventTime;
        this.enterTime = enterTime;
        this.paywall = paywall;
    }

    @Override
    public final void run() throws IOException, JSONException {
        String source = "navigation";
        AnalyticsManager analyticsManager = this.analytics;
        // True when the tracker's source already equals screen; this skips the taps and leaves the
        // navigation source untouched.
        boolean equals = analyticsManager.session.source.equals(this.screen);
        String name = this.screenName;
        if (!equals && this.chartEvent) {
            // The tap carries the tracker's current screen as its source; chart_type is added for
            // every target except map.
            LinkedHashMap params = AnalyticsParams.singletonMap(analyticsManager.session.currentScreen, "source");
            if (!name.equals("map")) {
                params.put("chart_type", this.chartType);
            }
            AnalyticsTracker analyticsTracker = analyticsManager.session;
            analyticsTracker.sendTap(name.equals("map") ? "open_map" : "open_chart", params, this.eventTime);
        }
        if (!equals && name.equals("forecast")) {
            // activityName holds the last forecast period seen: the first visit only records it,
            // and a tap is sent only on a change from a known earlier value.
            String previousPeriod = analyticsManager.activityName;
            if (previousPeriod != null && !previousPeriod.equals(this.screen)) {
                String period = this.screen;
                analyticsManager.session.sendTap("forecast_period", AnalyticsParams.singletonMap(period, "period"), this.eventTime);
            }
            analyticsManager.activityName = this.screen;
        }
        AnalyticsTracker tracker = analyticsManager.session;
        if (!equals) {
            // getAndSet returns the pending source and resets it to navigation, so a one-off
            // source applies to one screen change only.
            source = (String) analyticsManager.screenName.getAndSet("navigation");
        }
        tracker.getClass();
        long eventTime = this.eventTime;
        // Screens outside AnalyticsParams.SCREENS are tracked as other: they end the previous
        // screen's timing but send no screen_view.
        if (!AnalyticsParams.SCREENS.contains(name)) {
            name = "other";
        }
        if (tracker.enabled) {
            // The same screen name with the same source is a duplicate and sends nothing.
            if (tracker.currentScreen.equals(name)) {
                if (tracker.source.equals(this.screen)) {
                    return;
                }
            }
            String fromScreen = tracker.currentScreen;
            long enterTime = this.enterTime;
            // The leave event for the previous screen goes out before the current screen and
            // source are replaced.
            tracker.sendScreenLeave(source, enterTime, eventTime);
            String newSource = this.screen;
            tracker.currentScreen = name;
            tracker.source = newSource;
            tracker.screenEnterTime = enterTime;
            if ("other".equals(name)) {
                return;
            }
            LinkedHashMap params = AnalyticsParams.singletonMap(fromScreen, "from_screen");
            if ("whats_new".equals(name)) {
                params.put("source", "settings");
            }
            if ("paywall".equals(name)) {
                PaywallTracking paywallTracking = this.paywall;
                // A missing paywall context still adds the map of an empty PaywallTracking, so
                // paywall views always carry its parameters.
                if (paywallTracking == null) {
                    paywallTracking = new PaywallTracking(null, null);
                }
                params.putAll(paywallTracking.toMap());
            }
            tracker.sendEvent("screen_view", name, null, params, eventTime);
        }
    }
}
