/*
 * Pairs a FetchAsyncTask with the elapsed-realtime moment it was wrapped, a monotonic clock that
 * wall-clock changes do not move.
 */
package app.aurora;

import android.os.SystemClock;

public final class TimestampedHolder {
    public final long createdAt = SystemClock.elapsedRealtime();
    public final FetchAsyncTask payload;

    public TimestampedHolder(final FetchAsyncTask payload) {
        super();
        this.payload = payload;
    }
}
