/*
 * Shows a one-off location-changed info dialog for a token published through the pendingChange
 * LiveData. showLocationChangeDialog reads the token and gives up while it has expired or the
 * activity cannot safely commit a fragment. If the token's request no longer fits the selected
 * location, it drops the token without a dialog. Otherwise it shows or replaces one dialog under a
 * fixed tag and then clears the token.
 */
package app.aurora;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public abstract class LocationChangeHelper {
    public static final MutableLiveData<TimedToken> pendingChange = new MutableLiveData<>();
    public static StringPair2 currentRequest;

    /**
     * Enabled requests match only while the location at index 0 is selected. Other requests match
     * when subtitle equals location[0] and title equals location[1].
     */
    public static boolean matches(StringPair2 request, String[] location) {
        boolean enabled = request.enabled;
        if (enabled) {
            return AppPrefs.getSelectedLocation() == 0;
        }
        return (enabled || !request.subtitle.equals(location[0]) || !request.title.equals(location[1])) ? false : true;
    }

    public static void showLocationChangeDialog(MainActivity mainActivity) {
        MutableLiveData<TimedToken> mutableLiveData = pendingChange;
        final TimedToken timedToken = mutableLiveData.getValue();
        if (timedToken == null) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long deadline = timedToken.expiresAt;
        // This early exit leaves the token in pendingChange, so a later call may still show it.
        if (deadline <= elapsedRealtime || mainActivity.isFinishing() || mainActivity.isDestroyed() || !mainActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || mainActivity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        AppPrefs settingsStore = AppPrefs.getInstance(mainActivity);
        settingsStore.getClass();
        // The stored location at the selected index is compared with the token's request.
        if (!matches(timedToken.callback, AppPrefs.getLocations()[AppPrefs.getSelectedLocation()])) {
            mutableLiveData.setValue(null);
            return;
        }
        final String str = timedToken.text;
        final FragmentManager supportFragmentManager = mainActivity.getSupportFragmentManager();
        final String subtitle = mainActivity.getString(R.string.location_changed_title);
        final String subtitle2 = mainActivity.getString(R.string.location_changed_message, str);
        // The clock is read again here. If the deadline has passed or state was saved meanwhile,
        // no dialog is shown, but the token is still cleared below.
        if (!supportFragmentManager.isStateSaved() && deadline > SystemClock.elapsedRealtime()) {
            Fragment existing = supportFragmentManager.findFragmentByTag("location-change-info");
            if (existing instanceof InfoDialogFragment) {
                // the same dialog is already showing
                if (existing.requireArguments().getLong("deadline") == deadline && subtitle2.equals(existing.requireArguments().getCharSequence("message"))) {
                    mutableLiveData.setValue(null);
                    return;
                }
                ((InfoDialogFragment) existing).dismiss();
            }
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("title", subtitle);
            bundle.putCharSequence("message", subtitle2);
            // The deadline is kept in the arguments so the duplicate check above can compare
            // against it on a later call.
            bundle.putLong("deadline", deadline);
            infoDialogFragment.setArguments(bundle);
            infoDialogFragment.show(supportFragmentManager, "location-change-info");
        }
        mutableLiveData.setValue(null);
    }
}
