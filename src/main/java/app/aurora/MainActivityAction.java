/*
 * Posted onto MainActivity's decor view, e.g. by MainActivityCallback, so each action runs later
 * on the UI thread rather than inside the caller's callback. Mode 2 and any other unlisted value
 * fall through to the permission request.
 */
package app.aurora;

import android.graphics.Typeface;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.welvabex.auroraalerts.MainActivity;

/**
 * Work posted to MainActivity and chosen by mode: 0 location dialog, 1 startup scheduling,
 * 3 update dialog, others the location permission request.
 */
public final class MainActivityAction implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                LocationChangeHelper.showLocationChangeDialog(mainActivity);
                return;
            case 1: {
                Typeface typeface = MainActivity.weatherIconFont;
                mainActivity.scheduleStartup();
                return;
            }
            case 3:
                MainActivity.showAppUpdateDialog(mainActivity);
                return;
            default: {
                Typeface typeface3 = MainActivity.weatherIconFont;
                // Requests only while the activity is resumed, not finishing, with state not yet
                // saved and permission still missing. The flag is set before the request, so a
                // second posted action does nothing; results arrive under request code 123.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed() && !mainActivity.startupPermissionRequested
                        && mainActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                        && !mainActivity.getSupportFragmentManager().isStateSaved() && !mainActivity.hasLocationPermission()) {
                    mainActivity.startupPermissionRequested = true;
                    ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 123);
                }
                return;
            }
        }
    }
}
