/*
 * Builds a CoordinateTask from the stored fragment, urls, view and position. It then runs that
 * task through HttpClient.runWithContext with the given CancellableRequest and returns that call's
 * result.
 */
package app.aurora;

import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class RequestTask implements Callable<Object> {
    public final KpForecastFragment mapService;
    public final CancellableRequest request;
    public final String[] urls;
    public final View view;
    public final int position;

    public RequestTask(KpForecastFragment mapService, CancellableRequest request, String[] urls,
                View view, int position) {
        this.mapService = mapService;
        this.request = request;
        this.urls = urls;
        this.view = view;
        this.position = position;
    }

    @Override
    public final Object call() {
        ExecutorService executor = KpForecastFragment.fetchPool;
        CoordinateTask task = new CoordinateTask(mapService, urls, view, position);
        return HttpClient.runWithContext(request, task);
    }
}
