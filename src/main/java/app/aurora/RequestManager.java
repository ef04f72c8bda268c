/*
 * Shared singleton that bundles an HTTP client, a two-thread pool, a single-thread executor and a
 * main-thread handler. fetchUrl adds a cancellation handle to the request's pending list, then
 * downloads through the shared cache and decodes the bytes as UTF-8.
 */
package app.aurora;

import android.os.Handler;
import android.os.Looper;

import app.dispatch.HttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestManager {
   public static final RequestManager instance = new RequestManager(new HttpClient(11));
   public final HttpClient httpClient;
   public final ExecutorService executor;
   public final ExecutorService singleExecutor;
   public final Handler mainHandler;
   public ReceiptRequest requestState;
   public SampledSeries currentRequest;

   public RequestManager(HttpClient httpClient) {
      mainHandler = new Handler(Looper.getMainLooper());
      singleExecutor = Executors.newSingleThreadExecutor();
      executor = Executors.newFixedThreadPool(2);
      this.httpClient = httpClient;
   }

   public final String fetchUrl(ReceiptRequest request, String url) throws IOException, InterruptedException, URISyntaxException {
      CancellableRequest cancellable = new CancellableRequest();

      // Checking and adding under one lock means a request cancelled before this point throws
      // CancellationException and does no network work.
      synchronized (this) {
         if (request.cancelled) {
            throw new CancellationException();
         }

         ((java.util.ArrayList) request.pending).add(cancellable);
      }

      byte[] responseBytes = ClientHolder.cache.fetchBytes(url, false, cancellable);

      return new String(responseBytes, StandardCharsets.UTF_8);
   }
}
