package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The old version's four screens (no tab or route leads to them): each made by its newInstance in
 * MainActivity's container, filled from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensJobTest extends AgainstStandIn {

    @Test
    public void oldScreensOpenAndFillFromTheStandInServer() throws Exception {
        // A new process starts without the old screens' preference holder; none is left behind either.
        Field holder = SharedPrefManager.class.getDeclaredField("mInstance");
        holder.setAccessible(true);
        holder.set(null, null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(69.6492);
            here.setLongitude(18.9553);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            SharedPrefManager prefs = SharedPrefManager.getInstance(app);
            prefs.saveDeviceToken("old-screens-token");
            prefs.saveTimeStart(16 * 60, "16:00", "");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The screen's own context (its text-size configuration) has its own location service here.
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

            // Forecast: the device's fix, then ovation, Kp, sun, weather and solar wind.
            View shortView = show(activity, ShortFragment.newInstance("", ""));
            waitFor(() -> text(shortView, R.id.tempNow).length() > 0 && text(shortView, R.id.moonVision).length() > 0
                    && text(shortView, R.id.ovation1).length() > 0 && text(shortView, R.id.kp1).length() > 0);
            assertEquals("Kp 2+", text(shortView, R.id.kp1));
            assertEquals("Kp 4-", text(shortView, R.id.kp2));
            assertTrue(text(shortView, R.id.ovation1).endsWith(" %"));
            assertTrue(text(shortView, R.id.tempNow).endsWith("ºC"));
            assertEquals("69.6492", prefs.getLocations()[0][0]);

            // Graphs: the four images of the feeds.
            View graphsView = show(activity, GraphsFragment.newInstance("", ""));
            int[] images = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4};
            waitFor(() -> {
                for (int id : images) {
                    if (!(((ImageView) graphsView.findViewById(id)).getDrawable() instanceof BitmapDrawable)) return false;
                }
                return true;
            });

            // Settings: a new start time goes to the server's settings.php, in minutes of the UTC day
            // (18:30 in India, 5:30 ahead of UTC, is 13:00 UTC).
            View settingsView = show(activity, SettingsFragment.newInstance("", ""));
            assertEquals("16:00", text(settingsView, R.id.fromTimeStart));
            settingsView.findViewById(R.id.fromTimeStart).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(18, 30);
            TimeZone zone = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            try {
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } finally {
                TimeZone.setDefault(zone);
            }
            assertEquals("18:30", text(settingsView, R.id.fromTimeStart));
            waitFor(() -> stored(server, "old-screens-token").contains("\"time\":\"1\""));
            assertTrue(stored(server, "old-screens-token").contains("\"startTime\":\"780\""));

            // Alerts: unpaid, every alert stays locked.
            View alertsView = show(activity, AlertsFragment.newInstance("", ""));
            assertEquals("30%", text(alertsView, R.id.ovation));
            assertEquals("Kp 3", text(alertsView, R.id.kpProcent));
            alertsView.findViewById(R.id.unlockOvationButton).performClick();
            idle();
            assertEquals(View.VISIBLE, alertsView.findViewById(R.id.unlockOvationButton).getVisibility());
            assertEquals(View.VISIBLE, alertsView.findViewById(R.id.unlockAllButton).getVisibility());
            assertEquals("0", prefs.getPurchases("com.exampledev.auroraalerts.ovation"));

            // Paid (set here by the test alone): choosing overhead sends the alert settings to settings.php.
            prefs.savePurchases("com.exampledev.auroraalerts.ovation");
            View paidView = show(activity, AlertsFragment.newInstance("", ""));
            paidView.findViewById(R.id.button21).performClick();
            waitFor(() -> stored(server, "old-screens-token").contains("\"ovationType\":\"overhead\""));
        } finally {
            holder.set(null, null);
        }
    }

    private static View show(MainActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_main, fragment).commitNow();
        idle();
        assertNotNull(fragment.getView());
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What settings.php holds for the token (it echoes the stored settings as "device"). */
    private static String stored(StandInServer server, String token) {
        try {
            return new String(new URL(server.baseUrl() + "/api.example/android/settings.php?token=" + token)
                    .openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background fetches answer until the condition holds (at most 15 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
