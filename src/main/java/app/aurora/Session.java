/*
 * Holds a random UUID token and a cancellable request. close marks the session closed and cancels
 * that request while holding the object's lock.
 */
package app.aurora;

import java.util.UUID;

public final class Session {
    public final String token = UUID.randomUUID().toString();
    public final CancellableRequest callbacks = new CancellableRequest();
    public volatile boolean closed;

    public synchronized void close() {
        closed = true;
        callbacks.cancel();
    }
}
