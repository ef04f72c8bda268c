/*
 * Android LocationListener that passes each location fix to the tracker's timeoutScheduler instead
 * of handling it on the delivering thread. Provider enable, disable and status events are ignored.
 */
package app.aurora;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.alerts.task.BackgroundTask;

public final class LocationUpdateListener implements LocationListener {
    public final GpsLocationTracker service;
    public final GpsLocationListener callback;
    public LocationUpdateListener(GpsLocationTracker service, GpsLocationListener callback) {
        this.service = service;
        this.callback = callback;
    }
    @Override
    public final void onLocationChanged(Location location) {
        // The task is built from the number 5, this listener, the callback and the fix, and it
        // runs on the executor rather than inline.
        service.timeoutScheduler.execute(new BackgroundTask(5, this, callback, location));
    }
    @Override public final void onProviderDisabled(String provider) { }
    @Override public final void onProviderEnabled(String provider) { }
    @Override public final void onStatusChanged(String provider, int status, Bundle extras) { }
}
