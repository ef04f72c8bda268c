/*
 * Loads aurora and cloud forecasts for a set of widget locations, keeping them in memory and in
 * shared preferences. refresh starts a new batch and queues a ForecastFetchTask on the shared
 * four-thread pool for each stale source of each active location, counting them in pending.
 * Results come back through ForecastCacheTask, which compares generation so that only the current
 * batch updates the cache. onDone runs once when refresh finishes queuing and again after each
 * accepted result.
 */
package app.aurora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.WindowInsetsMenuCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ForecastLoader {

    public static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(4);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable onDone;
    public final Context context;
    public volatile boolean running;

    /** Monotonic batch id: bumped on every refresh()/reset(). */
    public volatile int generation;
    public int pending;

    /** Forecasts keyed by location. */
    public final HashMap cache = new HashMap<>();
    /** Location keys, suffixed with the source, whose fetch failed. */
    public final HashSet skipped = new HashSet<>();
    /** Disposed on every generation bump. */
    public WindowInsetsMenuCallback batch = new WindowInsetsMenuCallback();

    public ForecastLoader(Context ctx, Runnable onDone) {
        this.context = ctx.getApplicationContext();
        this.onDone = onDone;
    }

    /**
     * Looks in the in-memory map first, then the preference entry for the coordinates, then
     * SettingsUtils.loadCache, and stores whatever it found in the map, so later calls for the
     * same coordinates skip storage.
     */
    public final ForecastData forecastFor(WidgetLocation loc) {
        ForecastData d = (ForecastData) cache.get(loc.formatCoordinates());
        if (d == null) {
            String j = context.getSharedPreferences("LocationForecasts", Context.MODE_PRIVATE)
                    .getString("cache.".concat(loc.formatCoordinates()), null);
            d = (j != null) ? ForecastData.parseForecast(j) : SettingsUtils.loadCache(context, loc.formatCoordinates());
            cache.put(loc.formatCoordinates(), d);
        }
        return d;
    }

    public final void refresh(ArrayList locations, boolean bypassCache) {
        // reset runs first so tasks from the previous batch see a changed generation and their
        // results are dropped.
        reset();
        running = true;
        skipped.clear();
        int curGen = generation;
        WindowInsetsMenuCallback batch = new WindowInsetsMenuCallback();
        this.batch = batch;

        HashSet seen = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            WidgetLocation loc = (WidgetLocation) it.next();
            // Inactive locations and repeated coordinates are skipped, so two locations with the
            // same coordinates share one pair of fetches.
            if (!loc.active || !seen.add(loc.formatCoordinates())) continue;
            ForecastData d = forecastFor(loc);

            // Ovation data counts as missing when never stored (timestamp 0 or less), when stamped
            // in the future, or when 300000 ms (5 minutes) old or older; for example, data stamped
            // 6 minutes ago is refetched.
            boolean ovMissing = d.probabilityAt <= 0 || now < d.probabilityAt
                    || now - d.probabilityAt >= 300000L;
            if (bypassCache || ovMissing) {
                pending++;
                Runnable task = new ForecastFetchTask(this, batch, curGen, "ovation", loc);
                THREAD_POOL.execute(task);
            }
            // Cloud data stays fresh for 15 minutes unless bypassCache is set; a zero or future
            // timestamp forces a fetch, the same as for ovation.
            boolean cloudsFresh = !bypassCache && d.cloudsAt > 0 && now >= d.cloudsAt
                    && now - d.cloudsAt < 15 * 60_000L;
            if (!cloudsFresh) {
                pending++;
                Runnable task = new ForecastFetchTask(this, batch, curGen, "clouds", loc);
                THREAD_POOL.execute(task);
            }
        }
        // Runs right after queuing, before any fetch completes, so listeners see the new pending
        // count.
        onDone.run();
    }

    /**
     * Makes the generation of every in-flight task stale so their results are ignored, and zeroes
     * pending.
     */
    public final void reset() {
        running = false;
        generation++;
        pending = 0;
        batch.dispose();
    }
}
