/*
 * Runs one step of a GpsLocationTracker request, with kind choosing the step. Kind 0 stops
 * tracking, 1 checks location permissions and queries providers, 2 cancels pending work and
 * removes updates, 3 clears the request, and any other kind handles a fix timeout. Every kind
 * except 2 first checks that the tracker's current listener is still the one captured here, so a
 * task queued for an older request does nothing. Kind 1 hands off to the tracker's
 * timeoutScheduler: a LocationFixTask when a permission is held, otherwise a kind 3 task.
 */
package app.aurora;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.CancellationTokenSource;

import geo.LocationDeps;

public final class LocationTask implements Runnable
{
    public final int kind;
    public final GpsLocationTracker tracker;
    public final GpsLocationListener request;

    public LocationTask(GpsLocationTracker tracker, GpsLocationListener request, int kind) {


        this.kind = kind;
        this.tracker = tracker;
        this.request = request;
    }


    @Override
    public final void run() {

        switch (kind)
        {
            case 0:
            {
                GpsLocationTracker tracker = this.tracker;
                GpsLocationListener listener = this.request;
                if (tracker.listener == listener)
                {
                    tracker.stop();
                    return;
                }
                return;
            }

            case 1:
            {
                GpsLocationTracker tracker = this.tracker;
                GpsLocationListener listener = this.request;

                if (tracker.listener == listener)
                {
                    LocationDeps deps = tracker.locationDeps;
                    Context context = (Context) deps.context;
                    // checkSelfPermission returns 0, PERMISSION_GRANTED, when a permission is
                    // held; either fine or coarse is enough to continue.
                    boolean fineLocationGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
                    boolean coarseLocationGranted = ContextCompat.checkSelfPermission((Context) deps.context, "android.permission.ACCESS_COARSE_LOCATION") == 0;

                    if (fineLocationGranted || coarseLocationGranted)
                    {
                        LocationDeps deps2 = tracker.locationDeps;

                        boolean networkEnabled = deps2.isProviderEnabled("network", listener);
                        boolean gpsEnabled = false;

                        // The listener is checked again after the network query. GPS is queried
                        // only with fine permission; otherwise gpsEnabled stays false.
                        if (tracker.listener == listener) {
                            if (fineLocationGranted) {
                                gpsEnabled = deps2.isProviderEnabled("gps", listener);
                            }
                        }
                        tracker.timeoutScheduler.execute(new LocationFixTask(tracker, listener, networkEnabled, gpsEnabled));
                        return;

                    }
                    // With neither permission, the request is cleared through a kind 3 task
                    // instead.
                    tracker.timeoutScheduler.execute(new LocationTask(tracker, listener, 3));
                    return;
                }
                return;
            }
            case 2:
            {
                // There is no staleness check here: the captured listener is removed even if the
                // tracker has moved on to another request.
                GpsLocationListener listener = this.request;
                LocationDeps deps = this.tracker.locationDeps;
                CancellationTokenSource cancellable = deps.cancellable;
                if (cancellable != null)
                {
                    cancellable.cancel();
                    deps.cancellable = null;
                }
                // Any RuntimeException from removeUpdates, such as a SecurityException, is
                // swallowed.
                try
                {
                    LocationManager locationManager = (LocationManager) deps.locationManager;
                    if (locationManager != null)
                    {
                        locationManager.removeUpdates(listener);
                        return;
                    }
                    return;
                }
                catch (RuntimeException ignored)
                {
                    return;
                }
            }
            case 3:
            {
                GpsLocationTracker tracker = this.tracker;
                GpsLocationListener listener = this.request;
                if (tracker.listener == listener)
                {
                    // The listener is cleared before reset and clearAttempt run.
                    tracker.listener = null;
                    tracker.reset();
                    tracker.clearAttempt();
                    return;
                }
                return;
            }
            default:
            {
                GpsLocationTracker tracker = this.tracker;
                GpsLocationListener listener = this.request;
                // A timeout only counts while the request is current and no location has arrived
                // yet.
                if (tracker.listener == listener && tracker.lastLocation == null) {
                    tracker.onFixTimeout(listener);
                }
            }
        }
    }
}
