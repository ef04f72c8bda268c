/*
 * Runs one location-fix attempt at a time. The identity of the current GpsLocationListener is the
 * attempt token that every callback checks. start() creates that listener, records this tracker in
 * AppUtils.cachedValue, posts a 90 s timeout task on the handler and queues a LocationTask on the
 * worker executor. Fixes arrive through onLocationUpdate, which keeps the best one in
 * lastLocation, stages valid ones with their wall-clock time in an editor on the "FCMSharedPref"
 * preferences, and calls stop() once a recent and accurate enough fix is held. stop() and
 * clearAttempt() release the shared AppUtils state only while it still points at this tracker.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import geo.LocationDeps;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GpsLocationTracker {
    /**
     * Shared single-thread executor handed to every tracker built by create(), so their worker
     * tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Application context; the tracker itself marks its attempt in AppUtils.cachedValue. */
    public final Context context;
    /**
     * Set by onFixTimeout so that the Play services fallback is requested at most once per
     * attempt; start() and reset() clear it.
     */
    public boolean fixPending;
    /**
     * Non-null only while an attempt runs. It is volatile because callbacks on other threads
     * compare it by identity to drop results from an ended or replaced attempt.
     */
    public volatile GpsLocationListener listener;
    /**
     * Best fix of the current attempt, held as a copy of the Location that was passed in.
     */
    public Location lastLocation;
    public final LocationDeps locationDeps;
    public final Handler handler;
    /**
     * Executor for the Play services success callback, built in create() from the main-looper
     * handler.
     */
    public final HandlerExecutor timeoutScheduler;
    public final ExecutorService workerExecutor;
    /**
     * Posted by start() to run 90 s later; reset() removes it so an ended attempt does not time
     * out afterwards.
     */
    public LocationTask timeoutTask;
    public LocationTask retryTask;
    /**
     * True from start() until reset(). While true, a kept fix coarser than 100 m does not end the
     * attempt.
     */
    public boolean active;

    public GpsLocationTracker(LocationDeps locationDeps, Handler handler, Context context, ExecutorService executorService, HandlerExecutor timeoutScheduler) {
        this.locationDeps = locationDeps;
        this.handler = handler;
        this.context = context;
        this.workerExecutor = executorService;
        this.timeoutScheduler = timeoutScheduler;
    }

    /**
     * Static so the tracker is passed explicitly. fromPlayServices relaxes the age check and is
     * stored with the fix.
     */
    public static void onLocationUpdate(GpsLocationTracker gpsLocationTracker, LocationListener locationListener, Location location, boolean fromPlayServices) {
        long now = SystemClock.elapsedRealtimeNanos();
        // Ignore the fix if its attempt is no longer current or if it fails its check. A Play
        // services fix only has to be valid at any age, while a provider fix must also be at most
        // 120 s old.
        if (gpsLocationTracker.listener != locationListener || !(fromPlayServices ? isValidFix(location, now) : isRecentFix(location, now))) {
            return;
        }
        boolean recent = isRecentFix(location, now);
        boolean recentLast = isRecentFix(gpsLocationTracker.lastLocation, now);
        // The new fix replaces the kept one when none is kept, when only the new one is recent, or
        // when both have the same recency and the new one is either no older and no less accurate
        // or more than 30 s newer. For example, a kept fix of 20 m at 10 s loses to a 50 m fix at
        // 45 s, because it is 35 s newer.
        if (gpsLocationTracker.lastLocation == null || (recent && !recentLast) || (recent == recentLast && ((location.getElapsedRealtimeNanos() >= gpsLocationTracker.lastLocation.getElapsedRealtimeNanos() && location.getAccuracy() <= gpsLocationTracker.lastLocation.getAccuracy()) || location.getElapsedRealtimeNanos() - gpsLocationTracker.lastLocation.getElapsedRealtimeNanos() > 30000000000L))) {
            gpsLocationTracker.lastLocation = new Location(location);
            // A second copy is persisted, so lastLocation is never handed to the storage code.
            Location fix = new Location(gpsLocationTracker.lastLocation);
            Context context = gpsLocationTracker.context;
            long elapsedNow = SystemClock.elapsedRealtimeNanos();
            storeFix:
            {
                if (isValidFix(fix, elapsedNow)) {
                    // Converts the fix's elapsed-realtime stamp to wall-clock time by subtracting
                    // its age in ms from now. A fix that is 3 s old gets currentTimeMillis() minus
                    // 3000.
                    long measuredAt = System.currentTimeMillis() - ((elapsedNow - fix.getElapsedRealtimeNanos()) / 1000000);
                    AppPrefs settingsStore = AppPrefs.getInstance(context);
                    String latitude = String.valueOf(fix.getLatitude());
                    String longitude = String.valueOf(fix.getLongitude());
                    // Locks the AppPrefs instance so that this read-compare-write sequence does
                    // not interleave with other code locking the same object.
                    synchronized (settingsStore) {
                        Context appContext = AppPrefs.appContext;
                        SharedPreferences prefs = appContext.getSharedPreferences("FCMSharedPref", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        try {
                            // The coordinates go through NumberParser with latitude and longitude
                            // bounds. An IllegalArgumentException leaves the labelled block, and
                            // nothing is put in the editor.
                            NumberParser.parseRangedNumber(latitude, -90.0d, 90.0d);
                            NumberParser.parseRangedNumber(longitude, -180.0d, 180.0d);
                        } catch (IllegalArgumentException e) {
                            break storeFix;
                        }
                        long currentTime = System.currentTimeMillis();
                        long lastMeasuredAt = prefs.getLong("gps_measured_at", 0L);
                        // Stage only a positive time that is not in the future, and only when no
                        // location is saved yet, the stored time lies ahead of the clock, or this
                        // fix is not older than the stored one.
                        if (measuredAt > 0 && measuredAt <= currentTime && (!AppPrefs.hasSavedLocation() || lastMeasuredAt > currentTime || measuredAt >= lastMeasuredAt)) {
                            editor.putLong("gps_measured_at", measuredAt).putBoolean("gps_from_play_services", fromPlayServices);
                            // Compares the string forms, so any change in the printed digits
                            // counts as a move.
                            boolean locationChanged = !latitude.equals(prefs.getString("lat", null)) || !longitude.equals(prefs.getString("lon", null));
                            // True only when getSelectedLocation() returns 0 and the coordinates
                            // changed.
                            boolean gpsSelectedAndChanged = AppPrefs.getSelectedLocation() == 0 && locationChanged;
                            editor.putString("lat", latitude);
                            editor.putString("lon", longitude);
                            FcmRegistrar.markRegistrationState(prefs, editor, locationChanged, gpsSelectedAndChanged);
                            SharedPreferences prefs2 = AppPrefs.getPrefs();
                            // Bumps a separate counter in AppPrefs.getPrefs() on every accepted
                            // fix and applies it at once.
                            prefs2.edit().putLong("gps_fix_revision", prefs2.getLong("gps_fix_revision", 0L) + 1).apply();
                            LocationNames.updateLocationName(AppPrefs.appContext);
                            if (gpsSelectedAndChanged) {
                                FcmRegistrar.runOnMainLooper(AppPrefs.appContext);
                            }
                        }
                    }
                }
            }
            // The storage calls above may run while reset() clears the listener. Returning here
            // keeps stop() below from ending a newer attempt.
            if (gpsLocationTracker.listener != locationListener) {
                return;
            }
        }
        // The attempt ends only once the kept fix is valid and at most 120 s old.
        if (!isRecentFix(gpsLocationTracker.lastLocation, now)) {
            return;
        }
        // While active, a kept fix coarser than 100 m leaves the attempt open for a better fix or
        // for the timeout.
        if (gpsLocationTracker.active && gpsLocationTracker.lastLocation.getAccuracy() > 100.0f) {
            return;
        }
        gpsLocationTracker.stop();
    }

    /**
     * Uses only the application context, so the activity is not retained. The main-looper handler
     * carries the timeout task and the success callbacks.
     */
    public static GpsLocationTracker create(AppCompatActivity hostActivity) {
        Context applicationContext = hostActivity.getApplicationContext();
        // "location" is the key of the platform LocationManager service.
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService("location");
        Handler handler = new Handler(Looper.getMainLooper());
        LocationDeps locationDeps = new LocationDeps();
        locationDeps.context = applicationContext;
        locationDeps.locationManager = locationManager;
        locationDeps.handler = handler;
        return new GpsLocationTracker(locationDeps, handler, applicationContext, executor, new HandlerExecutor(handler));
    }

    public static boolean isRecentFix(Location location, long now) {
        // Valid, and at most 120 s old in elapsed-realtime nanoseconds. A fix whose stamp is
        // 150_000_000_000 ns before now is 150 s old and fails.
        return isValidFix(location, now) && now - location.getElapsedRealtimeNanos() <= 120000000000L;
    }

    /**
     * Rejects null, missing, NaN, infinite or negative accuracy, non-finite or out-of-range
     * coordinates, a stamp of zero or less, and a stamp later than now.
     */
    public static boolean isValidFix(Location location, long now) {
        if (location == null || !location.hasAccuracy()) {
            return false;
        }
        float accuracy = location.getAccuracy();
        if (Float.isNaN(accuracy) || Float.isInfinite(accuracy) || accuracy < 0.0f) {
            return false;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        return (Double.isNaN(latitude) || Double.isInfinite(latitude) || Math.abs(latitude) > 90.0d || Double.isNaN(longitude) || Double.isInfinite(longitude) || Math.abs(longitude) > 180.0d || elapsedRealtimeNanos <= 0 || now - elapsedRealtimeNanos < 0) ? false : true;
    }

    public final void onFixTimeout(GpsLocationListener locationListener) {
        // Ignored for a stale listener, and after the first call in an attempt.
        if (this.listener != locationListener || this.fixPending) {
            return;
        }
        this.fixPending = true;
        LocationUpdateListener locationUpdateListener = new LocationUpdateListener(this, locationListener);
        // The Play services request is made on the worker, not on the caller's thread.
        this.workerExecutor.execute(() -> requestPlayServicesFix(locationListener, locationUpdateListener));
    }

    public final void reset() {
        // The listener is cleared first so that any callback already in flight compares unequal
        // and stops.
        GpsLocationListener gpsLocationListener = this.listener;
        this.listener = null;
        LocationTask locationTask = this.timeoutTask;
        if (locationTask != null) {
            this.handler.removeCallbacks(locationTask);
            this.timeoutTask = null;
        }
        LocationTask locationTask2 = this.retryTask;
        if (locationTask2 != null) {
            this.handler.removeCallbacks(locationTask2);
            this.retryTask = null;
        }
        if (gpsLocationListener != null) {
            // The old listener is passed to a kind-2 LocationTask on the worker, queued behind any
            // worker task of the attempt.
            this.workerExecutor.execute(new LocationTask(this, gpsLocationListener, 2));
        }
        // Cleared so the next start() begins without a kept fix, the active flag or the pending
        // flag.
        this.lastLocation = null;
        this.active = false;
        this.fixPending = false;
    }

    public final void stop() {
        // Read before reset(), which sets lastLocation to null.
        boolean hadFix = this.lastLocation != null;
        reset();
        Context context = this.context;
        synchronized (AppUtils.class) {
            // Shared state is cleared only if it still belongs to this tracker.
            // initialized becomes true only when the attempt ended without a kept fix.
            if (AppUtils.cachedValue == this) {
                AppUtils.cachedValue = null;
                AppUtils.initialized = !hadFix;
                AppUtils.incrementGpsAttemptRevision(context);
            }
        }
    }

    public final void start() {
        // Does nothing while an attempt is already running.
        if (this.listener != null) {
            return;
        }
        this.lastLocation = null;
        GpsLocationListener gpsLocationListener = new GpsLocationListener(this);
        this.listener = gpsLocationListener;
        Context context = this.context;
        synchronized (AppUtils.class) {
            // Overwrites any other tracker recorded there. That tracker's later stop() or
            // clearAttempt() then finds a different owner and leaves the shared state alone.
            AppUtils.cachedValue = this;
            AppUtils.initialized = false;
            AppUtils.incrementGpsAttemptRevision(context);
        }
        this.active = true;
        this.fixPending = false;
        LocationTask locationTask = new LocationTask(this, gpsLocationListener, 0);
        this.timeoutTask = locationTask;
        // 90000 ms is the 90 s limit of one attempt.
        this.handler.postDelayed(locationTask, 90000L);
        this.workerExecutor.execute(new LocationTask(this, gpsLocationListener, 1));
    }

    /**
     * Runs on the worker after the device providers gave no usable fix: asks Play services for a
     * current location and hands it to the attempt through updateListener (as a Play-services fix).
     * Without a result the attempt ends by its 90 s timeout.
     */
    public final void requestPlayServicesFix(GpsLocationListener request, LocationUpdateListener updateListener) {
        // Dropped if the attempt ended before the worker reached this task.
        if (this.listener != request) {
            return;
        }
        CancellationTokenSource cancellation = new CancellationTokenSource();
        // The token is kept in locationDeps, so code holding those deps can reach it.
        this.locationDeps.cancellable = cancellation;
        try {
            LocationServices.getFusedLocationProviderClient(this.context)
                    .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellation.getToken())
                    .addOnSuccessListener(this.timeoutScheduler, location -> {
                        // A null result, meaning no location was available, is ignored and the
                        // attempt waits for its timeout.
                        if (location != null) {
                            updateListener.onLocationChanged(location);
                        }
                    });
        } catch (RuntimeException ignored) {
            // No location permission or no Play services: the timeout ends the attempt.
        }
    }

    /** The attempt ends without a fix and without a retry (no location permission). */
    public final void clearAttempt() {
        synchronized (AppUtils.class) {
            // Unlike stop(), this leaves the listener, the posted tasks and lastLocation
            // untouched, and it always sets initialized to false.
            if (AppUtils.cachedValue == this) {
                AppUtils.cachedValue = null;
                AppUtils.initialized = false;
                AppUtils.incrementGpsAttemptRevision(this.context);
            }
        }
    }
}
