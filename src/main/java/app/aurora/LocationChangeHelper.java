package app.aurora;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public abstract class LocationChangeHelper {
    public static final androidx.lifecycle.B_2 pendingChange = new androidx.lifecycle.B_2();
    public static StringPair2 currentRequest;

    /**
     * An enabled request matches only when the selected location index is 0. Otherwise location[0]
     * must equal subtitle and location[1] must equal title.
     */
    public static boolean matches(StringPair2 request, String[] location) {
        boolean enabled = request.enabled;
        if (enabled) {
            return SettingsStore.getSelectedLocation() == 0;
        }
        return (enabled || !request.subtitle.equals(location[0]) || !request.title.equals(location[1])) ? false : true;
    }

    public static void showLocationChangeDialog(MainActivity mainActivity) {
        androidx.lifecycle.B_2 mutableLiveData = pendingChange;
        final TimedToken timedToken = (TimedToken) mutableLiveData.d();
        if (timedToken == null) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long deadline = timedToken.expiresAt;
        // These early returns keep the token. A later call, once the activity is resumed, can
        // still show it.
        if (deadline <= elapsedRealtime || mainActivity.isFinishing() || mainActivity.isDestroyed() || ((androidx.lifecycle.v_2) mainActivity.getLifecycle()).c.compareTo(androidx.lifecycle.n_2.RESUMED) < 0 || mainActivity.getSupportFragmentManager().O()) {
            return;
        }
        SettingsStore settingsStore = SettingsStore.getInstance(mainActivity);
        settingsStore.getClass();
        // A token for a location that is no longer selected is discarded.
        if (!matches(timedToken.callback, SettingsStore.getLocations()[SettingsStore.getSelectedLocation()])) {
            mutableLiveData.h(null);
            return;
        }
        final String str = timedToken.text;
        final androidx.fragment.app.i0_2 supportFragmentManager = mainActivity.getSupportFragmentManager();
        final String subtitle = mainActivity.getString(R.string.location_changed_title);
        final String subtitle2 = mainActivity.getString(R.string.location_changed_message, str);
        // Checked again here because time may have passed and state may have been saved since the
        // first check.
        if (!supportFragmentManager.O() && deadline > SystemClock.elapsedRealtime()) {
            Fragment existing = supportFragmentManager.D("location-change-info");
            if (existing instanceof InfoDialogFragment) {
                // the same dialog is already showing
                if (existing.requireArguments().getLong("deadline") == deadline && subtitle2.equals(existing.requireArguments().getCharSequence("message"))) {
                    mutableLiveData.h(null);
                    return;
                }
                ((InfoDialogFragment) existing).h(false, false, true);
            }
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("title", subtitle);
            bundle.putCharSequence("message", subtitle2);
            bundle.putLong("deadline", deadline);
            infoDialogFragment.setArguments(bundle);
            infoDialogFragment.l(supportFragmentManager, "location-change-info");
        }
        // From here on, the token is consumed whether or not a dialog was shown.
        mutableLiveData.h(null);
    }
}
