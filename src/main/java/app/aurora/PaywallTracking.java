/*
 * Checks where the paywall was opened from and which entry point was used against two fixed
 * allow-lists. The checked values then go into the paywall Intent extras and into an analytics
 * map.
 */
package app.aurora;

import android.content.Context;
import android.content.Intent;

import com.welvabex.auroraalerts.ProPaywallActivity;

import java.util.HashSet;
import java.util.LinkedHashMap;

// Where the paywall was opened from; unknown values fall back to "other".
public final class PaywallTracking {
    public static final HashSet<String> validSources = AnalyticsParams.setOf(
            "forecast", "map", "charts", "kp_chart", "solar_wind", "solar_wind_forecast",
            "paywall", "whats_new", "alerts", "long_forecast",
            "alert_presets", "push_status", "locations", "settings", "other"
    );
    public static final HashSet<String> validEntries = AnalyticsParams.setOf(
            "get_pro", "hourly_forecast", "27_day_forecast", "push_status",
            "location_limit", "subscription", "enlil_banner", "other"
    );

    public final String source;
    public final String entry;

    public PaywallTracking(String source, String entry) {
        // A null or unlisted value becomes "other": new PaywallTracking("widget", "get_pro") keeps
        // entry "get_pro" but sets source to "other".
        this.source = validSources.contains(source) ? source : "other";
        this.entry = validEntries.contains(entry) ? entry : "other";
    }

    public static Intent intentFor(Context ctx, String source, String entry) {
        PaywallTracking checkoutListener = new PaywallTracking(source, entry);
        return new Intent(ctx, ProPaywallActivity.class)
                .putExtra("paywall_source", checkoutListener.source)
                .putExtra("paywall_entry", checkoutListener.entry);
    }

    /**
     * Built from the checked fields, so analytics records the same fallback values the Intent
     * carries; entry goes under "entry_point".
     */
    public final LinkedHashMap toMap() {
        LinkedHashMap map = AnalyticsParams.singletonMap(source, "source");
        map.put("entry_point", entry);
        return map;
    }
}
