/*
 * Runs a CallbackAdapter for the given limit, with 2 as its fixed second argument, while its
 * CancellableRequest is bound as the thread's current request.
 */
package app.aurora;

import java.util.concurrent.Callable;

public final class ScopedIntTask implements Callable {
    public final ForecastTrendDialog service;
    public final CancellableRequest context;
    public final int limit;
    public ScopedIntTask(ForecastTrendDialog service, CancellableRequest context, int limit) { this.service = service; this.context = context; this.limit = limit; }
    @Override public final Object call() {
        return HttpClient.runWithContext(context, new CallbackAdapter(limit, 2, service));
    }
}
