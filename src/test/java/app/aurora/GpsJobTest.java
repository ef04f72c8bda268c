package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import com.welvabex.auroraalerts.AgainstStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Allowing location at the first start's prompt starts a fix; a fresh fix becomes the GPS row. */
@RunWith(RobolectricTestRunner.class)
public class GpsJobTest extends AgainstStandIn {
    private MainScreen screen;

    @Test
    public void allowingLocationStoresTheFreshFixAndTheGpsRowShowsItsPlace() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen = MainScreen.start();
        screen.takeLocationPrompt();
        assertNull(screen.activity.gpsTracker);

        // The user allows location at the prompt.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.activity.onRequestPermissionsResult(123, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        GpsLocationTracker tracker = screen.activity.gpsTracker;
        GpsLocationTracker.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        MainScreen.idleFor(1, () -> false);
        assertTrue(tracker.active);

        // The GPS answers with a current, accurate fix: it is stored and ends the attempt.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(69.65);
        fix.setLongitude(18.96);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        MainScreen.idleFor(1, () -> false);
        assertEquals("69.65", AppPrefs.getPrefs().getString("lat", null));
        assertEquals("18.96", AppPrefs.getPrefs().getString("lon", null));
        assertEquals(1L, AppPrefs.getPrefs().getLong("gps_fix_revision", 0L));
        assertNull(tracker.listener);
        assertFalse(tracker.active);

        // The GPS row takes the fix and the place the geocoder names for it; the dashboard shows it.
        MainScreen.idleFor(10, () -> MainScreen.texts(screen.activity.dashboard().requireView()).contains("Tromsø"));
        String[] gpsRow = AppPrefs.getLocations()[0];
        assertEquals("69.65", gpsRow[0]);
        assertEquals("18.96", gpsRow[1]);
        assertTrue(gpsRow[2], gpsRow[2].startsWith("Tromsø"));
        assertTrue(MainScreen.texts(screen.activity.dashboard().requireView()).contains("Tromsø"));
    }
}
