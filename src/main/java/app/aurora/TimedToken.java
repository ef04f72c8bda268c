/*
 * Holds a text and callback with an expiry 4000 ms after creation on SystemClock.elapsedRealtime,
 * which keeps counting during deep sleep.
 */
package app.aurora;

import android.os.SystemClock;

public final class TimedToken {
    public final long expiresAt = SystemClock.elapsedRealtime() + 4000L;
    public final String text;
    public final StringPair2 callback;

    public TimedToken(String text, StringPair2 callback) {
        this.text = text;
        this.callback = callback;
    }
}
