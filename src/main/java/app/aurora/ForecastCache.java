/*
 * Fetches cloud forecasts from the met.no locationforecast API and keeps the four most recently
 * used results, reusing one for up to 15 minutes. getForecast is synchronized, so callers wait on
 * each other, including during the network fetch.
 */
package app.aurora;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;

import app.dispatch.HttpClient;

public final class ForecastCache {
    public static final ForecastCache defaultCache = new ForecastCache(new HttpClient(5), new HttpClient(6));
    /**
     * Access-ordered map: each get moves the entry to the end, so the first key is always the
     * least recently used.
     */
    public final LinkedHashMap entries = new LinkedHashMap(4, 0.75f, true);
    public final HttpClient forecastApi;
    public final HttpClient clock;

    public ForecastCache(HttpClient forecastApi, HttpClient clock) {
        this.forecastApi = forecastApi;
        this.clock = clock;
    }

    public final synchronized ParsedList getForecast(double lat, double lon) throws JSONException, java.io.IOException {
        // Rejects NaN, infinite or out-of-range coordinates before any lookup.
        if (Double.isNaN(lat) || Double.isInfinite(lat) || Math.abs(lat) > 90.0d || Double.isNaN(lon) || Double.isInfinite(lon) || Math.abs(lon) > 180.0d) {
            throw new IllegalArgumentException("Invalid location");
        }
        // The key and the query both use four decimals with Locale.US dots, e.g. 69.64921 and
        // 18.9553 give "?lat=69.6492&lon=18.9553", so nearby points can share an entry.
        String str = "?lat=" + String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lat)}) + "&lon=" + String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lon)});
        CachedForecast cached = (CachedForecast) this.entries.get(str);
        long now = System.currentTimeMillis();
        if (cached != null) {
            // The check now >= fetchedAt rejects entries stamped in the future after a clock
            // change.
            long fetchedAt = cached.timestamp;
            // Reuse a forecast fetched within the last 15 minutes
            if (now >= fetchedAt && now - fetchedAt < 900000L) {
                return cached.forecast;
            }
        }
        ParsedList forecast = ParsedList.parseCloudForecast(app.aurora.HttpClient.fetchString("https://api.met.no/weatherapi/locationforecast/2.0/compact".concat(str)));
        this.entries.put(str, new CachedForecast(forecast, System.currentTimeMillis()));
        // Evicts from the front until four entries remain.
        while (this.entries.size() > 4) {
            LinkedHashMap linkedHashMap = this.entries;
            linkedHashMap.remove(linkedHashMap.keySet().iterator().next());
        }
        return forecast;
    }
}
