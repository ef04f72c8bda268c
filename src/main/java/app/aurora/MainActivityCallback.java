/*
 * One adapter that MainActivity uses both as a LiveData observer and as an activity-result
 * callback. As a result callback it expects a Boolean and reports by toast whether notifications
 * are on after the permission prompt. As an observer, mode 0 posts the location-change action for
 * a non-null TimedToken, and any other mode posts the update-dialog action on every change.
 */
package app.aurora;

import android.graphics.Typeface;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class MainActivityCallback implements Observer, ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        Boolean bool = (Boolean) obj;
        Typeface typeface = MainActivity.weatherIconFont;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // The mode is not consulted here, so any instance used as a result callback shows these
        // toasts.
        if (bool.booleanValue()) {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.notifications_enabled_after_permission), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.notifications_disabled_after_permission), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChanged(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // A null token posts nothing.
                if (((TimedToken) obj) != null) {
                    mainActivity.getWindow().getDecorView().post(new MainActivityAction(mainActivity, 0));
                    break;
                }
                break;
            }
            default: {
                SettingsState settingsState = (SettingsState) obj;
                Typeface typeface = MainActivity.weatherIconFont;
                // The SettingsState value is not inspected; every emission posts the dialog
                // action.
                mainActivity.getWindow().getDecorView().post(new MainActivityAction(mainActivity, 3));
                break;
            }
        }
    }
}
