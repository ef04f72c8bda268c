/*
 * A single shared instance downloads the three-day Kp JSON and caches it for up to 30 minutes, but
 * only while the cached forecast still shows a Kp value somewhere in today and the next two days.
 * The same class also implements ForecastSource as a wrapper; in that role its fields take the
 * other meanings given below and readiness depends on the wrapped source.
 */
package app.aurora;

import java.util.TimeZone;

import app.dispatch.HttpClient;

public final class KpForecastSource implements ForecastSource {

    public static final KpForecastSource instance;

    static {
        new HttpClient(25);
        new HttpClient(26);
        instance = new KpForecastSource();
    }

    // When this object wraps another source, cachedJson holds that source and
    // cachedForecast the analytics manager instead of the cached forecast.
    public Object cachedJson;

    public Object cachedForecast;

    /**
     * Time in ms of the last successful load; in the wrapper role it is compared with
     * AuroraWidgetHelper.stateVersion.
     */
    public long fetchedAt;

    public KpForecastSource() {}

    // Cached forecast JSON while fresh enough, otherwise fetches and parses a new one.
    public synchronized String fetchForecastJson(boolean forceRefresh) {
        long now = System.currentTimeMillis();
        // The cache is served only when not forced, something is cached, the clock has not gone
        // backwards, the age is under 1800000 ms and a Kp value remains; fetched at 10:00, it is
        // reused at 10:29 and refetched at 10:30.
        if (!forceRefresh && cachedJson != null && now >= fetchedAt && now - fetchedAt < 1800000L
                && KpForecast.hasKpValue(((KpForecast) cachedForecast).splitIntoDays(now, TimeZone.getDefault()))) {
            return (String) cachedJson;
        }
        String json = AppUtils.fetchUrl("https://api.forecast-feed.example/kp_3days.json", "kp3_json");
        KpForecast parsed = KpForecast.parse(json);
        long loadedAt = System.currentTimeMillis();
        // A download with no Kp value in the three-day window throws and leaves the previous cache
        // untouched.
        if (!KpForecast.hasKpValue(parsed.splitIntoDays(loadedAt, TimeZone.getDefault()))) {
            throw new IllegalArgumentException("No data");
        }
        // All three fields change together only after validation succeeds, under the method's
        // monitor.
        cachedJson = json;
        cachedForecast = parsed;
        fetchedAt = loadedAt;
        return json;
    }

    @Override
    public void onDataReady(Session session) {
        ((ForecastSource) cachedJson).onDataReady(session);
        // The session is closed once the wrapped call leaves this source ready.
        if (isReady()) session.close();
    }

    @Override
    public boolean isReady() {
        // Ready when the wrapped source is ready, when analytics is disabled, or when fetchedAt
        // differs from stateVersion.
        return ((ForecastSource) cachedJson).isReady()
                || !(AnalyticsManager.isEnabled() && fetchedAt == AuroraWidgetHelper.stateVersion);
    }
}
