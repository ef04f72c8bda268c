/*
 * Holds a cancel flag and the HTTP connection currently in use, all behind this object's lock.
 * setConnection refuses to attach once cancelled; cancel sets the flag and hands any attached
 * connection to a DispatchRunnable on HttpClient.executor, outside the lock.
 */
package app.aurora;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import app.dispatch.DispatchRunnable;

public final class CancellableRequest {
    public HttpURLConnection connection;
    public boolean cancelled;

    public final synchronized void clearConnection(HttpURLConnection connection) {
        // The identity check means a finished request's cleanup cannot detach a newer connection
        // attached since then.
        if (this.connection == connection) {
            this.connection = null;
        }
    }

    public final synchronized void setConnection(HttpURLConnection connection) throws InterruptedIOException {
        if (cancelled) {
            throw new InterruptedIOException("Request cancelled");
        }

        this.connection = connection;
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    public final void cancel() {
        HttpURLConnection connection;

        synchronized (this) {
            cancelled = true;
            connection = this.connection;
        }

        if (connection != null) {
            HttpClient.executor.execute(
                    new DispatchRunnable(connection, 13)
            );
        }
    }
}
