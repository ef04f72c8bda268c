/*
 * Hands each location update to the owner's timeoutScheduler as TaskRunnable kind 9, carrying this
 * listener and the Location. Provider enable, disable and status callbacks are ignored.
 */
package app.aurora;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.constraints.TaskRunnable;

public final class GpsLocationListener implements LocationListener {
    public final GpsLocationTracker owner;

    public GpsLocationListener(GpsLocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void onLocationChanged(Location location) {
        owner.timeoutScheduler.execute(new TaskRunnable(9, this, location));
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
