package geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import app.aurora.GpsLocationListener;

import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * What one GpsLocationTracker needs from the platform: the application context, the system
 * LocationManager, the main-looper handler its callbacks run on, and the cancellation of a pending
 * Play-services request (cancelled when the attempt's updates are removed).
 */
public final class LocationDeps {
    public Context context;
    public LocationManager locationManager;
    public Handler handler;
    public CancellationTokenSource cancellable;

    /**
     * Whether provider can deliver fixes now. When it can, its last known fix goes to listener at
     * once and listener receives its updates on the handler's looper until they are removed.
     * A missing permission or provider counts as disabled.
     */
    public boolean isProviderEnabled(String provider, GpsLocationListener listener) {
        LocationManager manager = locationManager;
        if (manager == null) {
            return false;
        }
        try {
            if (!manager.isProviderEnabled(provider)) {
                return false;
            }
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                listener.onLocationChanged(last);
            }
            manager.requestLocationUpdates(provider, 0L, 0f, listener, handler.getLooper());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
