/*
 * Runs a scheduled fix check and decides whether to time out, stop with the current fix, or post
 * another check in 15 s. It acts only while the tracker still holds the same listener, so checks
 * left over from an earlier request do nothing.
 */
package app.aurora;

import android.os.SystemClock;

public final class LocationFixTask implements Runnable {
    public final GpsLocationTracker tracker;
    public final GpsLocationListener request;
    public final boolean useLastKnown;
    public final boolean requireFresh;

    public LocationFixTask(GpsLocationTracker gpsLocationTracker, GpsLocationListener gpsLocationListener, boolean useLastKnown, boolean requireFresh) {
        this.tracker = gpsLocationTracker;
        this.request = gpsLocationListener;
        this.useLastKnown = useLastKnown;
        this.requireFresh = requireFresh;
    }

    @Override
    public final void run() {
        GpsLocationTracker tracker = this.tracker;
        GpsLocationListener request = this.request;
        boolean useLastKnown = this.useLastKnown;
        boolean requireFresh = this.requireFresh;
        if (tracker.listener != request) {
            return;
        }
        // active records whether a fresh fix was demanded; with neither flag set the request times
        // out at once.
        tracker.active = requireFresh;
        if (!useLastKnown && !requireFresh) {
            tracker.onFixTimeout(request);
            return;
        }
        // A recent fix ends tracking; when a fresh fix is required it must also be accurate to 100
        // m or better.
        if (GpsLocationTracker.isRecentFix(tracker.lastLocation, SystemClock.elapsedRealtimeNanos()) && (!tracker.active || tracker.lastLocation.getAccuracy() <= 100.0f)) {
            tracker.stop();
            return;
        }
        // The retry is stored on the tracker before it is posted.
        LocationTask retryTask = tracker.retryTask = new LocationTask(tracker, request, 4);
        tracker.handler.postDelayed(retryTask, 15000L);
    }
}
