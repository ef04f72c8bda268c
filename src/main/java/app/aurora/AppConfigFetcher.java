/*
 * Callable that fetches the app config over HTTP through HttpClient.postForm and returns its raw
 * result.
 */
package app.aurora;

import java.util.concurrent.Callable;

public final class AppConfigFetcher implements Callable {
    @Override
    public final Object call() throws Exception {
        int maxLength = 65536;
        return HttpClient.postForm(maxLength, 5000, "https://app-service.example/app.json");
    }
}
