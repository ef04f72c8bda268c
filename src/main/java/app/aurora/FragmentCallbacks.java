/*
 * Serves one settings screen as three callbacks. It handles the result of a picked background
 * image, redraws the update card whenever a SettingsState is observed, and applies the result of a
 * schedule dialog. Each callback works through the wrapped SettingsFragment. A fresh instance is
 * handed to the background task that handles a picked image.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;

import app.alerts.task.BackgroundTask;
import app.config.AppConfig;

import com.welvabex.auroraalerts.R;

public final class FragmentCallbacks implements Observer, FragmentResultListener, ActivityResultCallback {
    public final SettingsFragment fragment;

    @Override
    public void onActivityResult(Object result) {
        // A null Uri means nothing was picked, and the current background setting is left alone.
        Uri uri = (Uri) result;
        SettingsFragment settingsFragment = this.fragment;
        if (uri == null) {
            ExecutorService executorService = SettingsFragment.executor;
            return;
        }
        // The label is switched to the custom-background state before the image is handled. The
        // background work receives the application context rather than the fragment's.
        settingsFragment.customBackground = true;
        settingsFragment.updateBackgroundLabel();
        Context context = settingsFragment.requireContext();
        FragmentCallbacks callbacks = new FragmentCallbacks(settingsFragment);
        ExecutorService backgroundExecutor = AppBackground.executor;
        AppBackground.executor.execute(new BackgroundTask(1, context.getApplicationContext(), uri, callbacks));
    }

    @Override
    public void onChanged(Object value) {
        int visibility = 8;
        boolean updateAvailable = false;
        SettingsState settingsState = (SettingsState) value;
        ExecutorService executorService = SettingsFragment.executor;
        SettingsFragment settingsFragment = this.fragment;
        // The observer can fire when the fragment has no view, so nothing is drawn then.
        if (settingsFragment.getView() == null) {
            return;
        }
        TextView currentVersionView = (TextView) settingsFragment.getView().findViewById(R.id.updateCurrentVersion);
        TextView latestVersionView = (TextView) settingsFragment.getView().findViewById(R.id.updateLatestVersion);
        TextView openStoreView = (TextView) settingsFragment.getView().findViewById(R.id.updateOpenStore);
        currentVersionView.setText(settingsFragment.getString(R.string.updateCurrentVersion, "3.4", 57));
        AppConfig latest = settingsState.result;
        Object[] args = new Object[1];
        // The latest-version text is the fetched version when known. Without a result it shows a
        // checking message while a check is in progress and an unknown message otherwise.
        args[0] = latest == null ? settingsFragment.getString(settingsState.inProgress ? R.string.updateChecking : R.string.updateUnknown) : latest.version;
        latestVersionView.setText(settingsFragment.getString(R.string.updateLatestVersion, args));
        AppConfig release = settingsState.result;
        // An update counts only when the fetched version compares greater than "3.4". For example
        // "3.5" gives amber text, a visible store link and a clickable card, while "3.4" or no
        // result gives the default colour, a gone link (8) and no click listener.
        if (release != null && AppConfig.compareVersions(release.version, "3.4") > 0) {
            updateAvailable = true;
        }
        currentVersionView.setTextColor(updateAvailable ? Color.rgb(255, 181, 76) : Color.rgb(219, 230, 245));
        latestVersionView.setTextColor(updateAvailable ? Color.rgb(255, 181, 76) : Color.rgb(219, 230, 245));
        if (updateAvailable) {
            visibility = 0;
        }
        openStoreView.setVisibility(visibility);
        settingsFragment.getView().findViewById(R.id.updateCard).setOnClickListener(updateAvailable ? new SettingsClickListener(settingsFragment, 5) : null);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle bundle) {
        ExecutorService executorService = SettingsFragment.executor;
        SettingsFragment settingsFragment = this.fragment;
        // With "keep" set, the chosen start and end are saved and the labels are left unchanged.
        // Otherwise the pending start and end are discarded and the labels are redrawn.
        if (bundle.getBoolean("keep")) {
            ScheduleUtils.saveSchedule(settingsFragment.requireContext(), bundle.getInt("start"), bundle.getInt("end"));
            return;
        }
        settingsFragment.pendingEnd = null;
        settingsFragment.pendingStart = null;
        settingsFragment.updateTimeLabels();
    }

    public FragmentCallbacks(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
