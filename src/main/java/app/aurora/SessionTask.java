/*
 * Copies its stored location, count and force flag into a ForecastTask and runs it through
 * HttpClient.runWithContext. Connections opened during the forecast are therefore registered with
 * the given CancellableRequest.
 */
package app.aurora;

import java.util.concurrent.Callable;

public final class SessionTask implements Callable {
    public final ForecastTrendDialog service;
    public final CancellableRequest context;
    public final double lat, lon;
    public final int count;
    public final boolean forced;

    /**
     * The constructor takes forced before lat and lon, which differs from the field order.
     */
    public SessionTask(ForecastTrendDialog service, CancellableRequest context, boolean forced, double lat, double lon, int count) {
        this.service = service;
        this.context = context;
        this.forced = forced;
        this.lat = lat;
        this.lon = lon;
        this.count = count;
    }

    @Override
    public java.lang.Object call() {
        ForecastTrendDialog owner = service;
        boolean force = forced;
        double latitude = lat;
        double longitude = lon;
        int total = count;
        // Run the forecast task with this request bound as the thread's context
        return HttpClient.runWithContext(context, new ForecastTask(owner, force, latitude, longitude, total));
    }
}
