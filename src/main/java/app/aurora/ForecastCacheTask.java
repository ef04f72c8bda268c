/*
 * Applies one fetched forecast value for a location on behalf of ForecastLoader. If its batch is
 * still current, valid values update the location's ForecastData and are persisted, while invalid
 * ones are recorded as skipped. Each accepted call then decrements the loader's pending count and
 * runs its onDone callback.
 */
package app.aurora;

import android.content.Context;

public final class ForecastCacheTask implements Runnable {
    public final ForecastLoader loader;
    public final WidgetLocation target;
    public final String key;
    public final long timestamp;
    public final int horizon;
    public final int probability;
    public final int cloudCover;
    public final int generation;

    public ForecastCacheTask(ForecastLoader cl, int gen, WidgetLocation loc,
                      String type, int h, int prob, int clouds, long ts) {
        this.loader = cl;
        this.generation = gen;
        this.target = loc;
        this.key = type;
        this.horizon = h;
        this.probability = prob;
        this.cloudCover = clouds;
        this.timestamp = ts;
    }

    @Override
    public final void run() {
        ForecastLoader loader = this.loader;
        // Results from an older batch are dropped.
        if (loader.running && loader.generation == generation) {
            ForecastData data = loader.forecastFor(target);
            // Negative values mark a failed fetch: ovation needs both horizon and probability
            // non-negative, and any other key needs cloud cover non-negative. Example: key clouds
            // with cloudCover -1 adds the coordinates plus :clouds to skipped.
            if ("ovation".equals(key) ? horizon >= 0 && probability >= 0 : cloudCover >= 0) {
                if ("ovation".equals(key)) {
                    data.horizon = horizon;
                    data.overhead = probability;
                    data.probabilityAt = timestamp;
                } else {
                    data.clouds = cloudCover;
                    data.cloudsAt = timestamp;
                }
                // The key cache. plus the coordinates is the same one forecastFor reads back when
                // the in-memory map lacks the location.
                loader.context.getSharedPreferences("LocationForecasts", Context.MODE_PRIVATE).edit()
                        .putString("cache.".concat(target.formatCoordinates()), data.toJson()).apply();
            } else {
                loader.skipped.add(target.formatCoordinates() + ":" + key);
            }
            loader.pending--;
            loader.onDone.run();
        }
    }
}
