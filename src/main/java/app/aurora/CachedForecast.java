/*
 * Immutable holder that pairs a parsed forecast list with the timestamp supplied when it was
 * built.
 */
package app.aurora;

public final class CachedForecast {
    public final ParsedList forecast;
    public final long timestamp;

    public CachedForecast(ParsedList forecast, long timestamp) {
        this.forecast = forecast;
        this.timestamp = timestamp;
    }
}
