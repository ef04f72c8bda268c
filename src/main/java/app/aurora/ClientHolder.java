/*
 * Holds process-wide shared state: a fair semaphore with four permits, one single-thread
 * scheduler, and a volatile HttpClient reference that can be replaced at runtime.
 */
package app.aurora;

import app.dispatch.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;

public abstract class ClientHolder {
    public static final Semaphore downloadPermits = new Semaphore(4, true);
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static volatile HttpClient cache = new HttpClient(10);
}
