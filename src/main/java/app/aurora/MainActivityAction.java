package app.aurora;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import app.security.AuroraUpdateApiHandler;

import com.welvabex.auroraalerts.MainActivity;

/**
 * Work posted to MainActivity and chosen by mode: 0 location dialog, 1 startup scheduling, 2
 * provider setup, 3 update dialog, others the location permission request.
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
            case 2: {
                Typeface typeface2 = MainActivity.weatherIconFont;
                // Skip when the activity is finishing or destroyed.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) return;
                // Asynchronous security provider installation
                Context applicationContext = mainActivity.getApplicationContext();
                AuroraUpdateApiHandler auroraUpdateApiHandler = new AuroraUpdateApiHandler(5);
                t1.f_2 apiAvailability = T1.a_2.a_3;
                w1.y_2.g(applicationContext, "Context must not be null");
                // Throws unless this runs on the main thread.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    throw new IllegalStateException("Must be called on the UI thread");
                }
                new T1.b_2(applicationContext, auroraUpdateApiHandler).execute(new Void[0]);
                return;
            }
            case 3:
                MainActivity.showAppUpdateDialog(mainActivity);
                return;
            default: {
                Typeface typeface3 = MainActivity.weatherIconFont;
                // Ask at most once per activity instance, only while resumed, and only if location
                // permission is not yet granted.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed() && !mainActivity.startupPermissionRequested
                        && ((androidx.lifecycle.v_2) mainActivity.getLifecycle()).c.a(androidx.lifecycle.n_2.RESUMED)
                        && !mainActivity.getSupportFragmentManager().O() && !mainActivity.hasLocationPermission()) {
                    // Set before requesting so a second posted run does not ask again.
                    mainActivity.startupPermissionRequested = true;
                    // Request code 123 identifies this request in the permission result callback.
                    ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 123);
                }
                return;
            }
        }
    }
}
