/*
 * Fetches and parses a space-weather series from one of two hosts, keeping the most recent result
 * per host for a short time. Each host has its own LongBitSet, used as a lock and a one-entry
 * cache. Its next field holds the parsed series and its bits field holds the time that series was
 * stored.
 */
package app.aurora;

import org.json.JSONException;

public final class ForecastClient {
    /**
     * Shared instance; its caches live for the whole process.
     */
    public static final ForecastClient DEFAULT = new ForecastClient();
    public final LongBitSet primaryCache = new LongBitSet(1);
    public final LongBitSet mirrorCache = new LongBitSet(1);

    /**
     * Holding the per-host lock during the network call means concurrent callers for the same host
     * wait and reuse one fetch, while the other host is not blocked.
     */
    public final SpaceWeatherSeries fetchForecast(boolean useMirror) throws JSONException, java.io.IOException {
        LongBitSet cache = useMirror ? this.mirrorCache : this.primaryCache;
        synchronized (cache) {
            long now = System.currentTimeMillis();
            SpaceWeatherSeries cached = (SpaceWeatherSeries) cache.next;
            long fetchedAt = cache.bits;
            // Results stay valid for five minutes.
            if (cached != null && now >= fetchedAt && now - fetchedAt < 300000) {
                return cached;
            }
            // Parsing happens before the cache is touched, so a failed fetch or parse throws out
            // of the method and leaves the previous entry in place.
            SpaceWeatherSeries fresh = SpaceWeatherSeries.parse(HttpClient.fetchString(useMirror ? "https://mirror-feed.example/" : "https://primary-feed.example"), useMirror);
            cache.next = fresh;
            // The timestamp is taken after the fetch, so the five-minute window starts when the
            // data arrived rather than when the request began.
            cache.bits = System.currentTimeMillis();
            return fresh;
        }
    }

    public ForecastClient() {
    }
}
