package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.aurora.AppPrefs;
import app.aurora.ForecastOverlay;
import app.aurora.HttpClient;
import app.aurora.MapMarker;
import app.aurora.TileMapView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The oval map shows the saved locations; a tap on one shows the OVATION probability at that point. */
@RunWith(RobolectricTestRunner.class)
public class OvalMapJobTest extends AgainstStandIn {

    @Test
    public void tapOnALocationShowsTheProbabilityThere() throws Exception {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        AppPrefs.getPrefs().edit().putString("locations", "0;0;GPS|69.65;18.96;Tromso|").putInt("selected_location", 1).commit();

        AuroraOvalMapActivity activity = Robolectric.buildActivity(AuroraOvalMapActivity.class).setup().get();
        assertEquals(1, activity.locations.size());
        MapMarker marker = activity.locations.get(0);
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (marker.address.equals("\u2014") && System.nanoTime() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String body = HttpClient.fetchString(String.format(Locale.US,
                "https://forecast-host.example/ovation.php?android=1&lat=%.6f&long=%.6f", 69.65, 18.96));
        assertEquals(Integer.parseInt(body.trim().split(";")[1]) + "%", marker.address);

        // Tap where the map draws the marker.
        TileMapView map = activity.mapView;
        map.layout(0, 0, 1080, 1600);
        map.centerOn(marker);
        float x = map.lonToX(marker.longitude);
        float y = (float) (map.getHeight() / 2d + (ForecastOverlay.mercatorY(marker.latitude) - map.centerY) * map.worldSize());
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, map.selectedMarkerId);
        assertEquals("Tromso: " + marker.address, ShadowToast.getTextOfLatestToast());
        assertTrue("no base-map tiles without a tile URL", map.paused);
    }
}
