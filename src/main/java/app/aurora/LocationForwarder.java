/*
 * Forwards a Location result to the listener and drops null results; both kinds take the same
 * path, so kind doesn't change the outcome.
 */
package app.aurora;

import android.location.Location;

public final class LocationForwarder implements X1.h {
    public final int kind;
    public final LocationUpdateListener listener;

    public LocationForwarder(LocationUpdateListener locationUpdateListener, int kind) {
        this.kind = kind;
        this.listener = locationUpdateListener;
    }

    @Override
    public final void e(Object result) {
        int kind = this.kind;
        // The result is cast without a check, so only a Location or null may be delivered.
        Location location = (Location) result;
        switch (kind) {
            case 0:
                if (location != null) {
                    this.listener.onLocationChanged(location);
                    return;
                }
                return;
            default:
                if (location != null) {
                    this.listener.onLocationChanged(location);
                    return;
                }
                return;
        }
    }
}
