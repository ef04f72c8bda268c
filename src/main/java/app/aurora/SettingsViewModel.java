/*
 * Holds the alert-preset screen's settings, preset and status message, and signals each status
 * change by bumping the counter LiveData. refreshForecast compares the in-memory settings with
 * freshly loaded ones and, only when they match and no sync is pending, queues a settings request
 * built from the preset's state. The syncing flag blocks re-entry while that request is out, and
 * failures leave a retry message.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.rating.ReviewState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SettingsViewModel extends ViewModel {
    public SavedLocation settings;
    public AlertPreset location;
    /**
     * String resource to show; 0 means no message.
     */
    public int messageRes;
    public boolean ready;
    /**
     * Starts at 0 so getValue is never null; observers treat each change as a cue to re-read
     * messageRes and syncing.
     */
    public final MutableLiveData<Integer> counter = new MutableLiveData<>(Integer.valueOf(0));
    public boolean dirty;
    public boolean syncing;

    /**
     * postValue lets this be called off the main thread.
     */
    public final void bumpCounter() {
        this.counter.postValue(((Integer) this.counter.getValue()).intValue() + 1);
    }

    /**
     * Applying a preset is a Pro feature: without the Pro entitlement the paywall opens instead
     * and nothing is sent.
     */
    public final void launchPurchase(com.welvabex.auroraalerts.AlertPresetsActivity activity) {
        if (AuroraWidgetHelper.hasAllUnlocked(activity)) {
            refreshForecast(activity);
        } else {
            activity.startActivity(PaywallTracking.intentFor(activity, "alert_presets", "get_pro"));
        }
    }

    public final void refreshForecast(Context context) {
        // While a request is queued, further taps do nothing.
        if (!this.syncing) {
            Context appCtx = context.getApplicationContext();
            ReviewState local = new ReviewState(this.settings, this.location, System.currentTimeMillis());
            // Another sync still pending: report that and send nothing.
            if (SettingsSync.hasPending()) {
                this.messageRes = R.string.aurora_api_settings_sync_pending;
                bumpCounter();
            } else {
                SavedLocation old = this.settings;
                SavedLocation remote = SettingsUtils.loadSettings(appCtx);
                AlertPreset remoteLocation = this.location;
                long remoteElapsedMillis = System.currentTimeMillis();
                double lonDelta = Math.abs(old.longitude - remote.longitude);
                // Longitude differences wrap at 360: old 179.995 and remote -179.998 give lonDelta
                // 359.993 but wrapped 0.007, which counts as equal.
                double wrappedLonDelta = 360.0 - lonDelta;

                boolean match;

                // Both positions must be valid and within 0.01 degrees, the values equal, and the
                // enabled entries that are also allowed the same, so old enabled {A,B} with
                // allowed {A} matches remote enabled {A} with allowed {A,C}.
                if (old.locationValid && remote.locationValid && Math.abs(old.latitude - remote.latitude) <= 0.01 && Math.min(lonDelta, wrappedLonDelta) <= 0.01 && old.values.equals(remote.values)) {
                    Set oldEnabledAllowedLoc = new HashSet(old.enabledSet);
                    oldEnabledAllowedLoc.retainAll(old.allowedSet);
                    Set remoteEnabledAllowedLoc = new HashSet(remote.enabledSet);
                    remoteEnabledAllowedLoc.retainAll(remote.allowedSet);
                    if (oldEnabledAllowedLoc.equals(remoteEnabledAllowedLoc)) {
                        match = true;
                    } else {
                        match = false;
                    }
                } else {
                    match = false;
                }

                if (match) {
                    ReviewState remoteLocal = new ReviewState(remote, remoteLocation, remoteElapsedMillis);
                    // Only the state maps are compared; the two timestamps differ and play no
                    // part.
                    if (((Map<SettingKey, Integer>) local.state).equals(((Map<SettingKey, Integer>) remoteLocal.state))) {
                        // An empty preset state ends here silently, with no message.
                        if (((Map<SettingKey, Integer>) local.state).isEmpty()) {
                            return;
                        }
                        this.syncing = true;
                        this.messageRes = 0;
                        bumpCounter();
                        PresetSaveCallback presetCallback = new PresetSaveCallback(this, appCtx, local);
                        // Pending is checked again because the request has not been queued yet.
                        if (!SettingsSync.hasPending() && !((Map<SettingKey, Integer>) local.state).isEmpty()) {
                            try {
                                LinkedHashMap params = SettingsSync.buildParams(appCtx);
                                // Start/end times and coordinates are dropped so applying a preset
                                // leaves those server settings as they are.
                                params.remove("startTime");
                                params.remove("endTime");
                                params.remove("lat");
                                params.remove("lon");
                                HashMap extras = new HashMap();
                                boolean valid = true;
                                for (Map.Entry<SettingKey, Integer> entry : ((Map<SettingKey, Integer>) local.state).entrySet()) {
                                    SettingKey key = entry.getKey();
                                    int clamped = entry.getValue().intValue();
                                    // Clamping only detects out-of-range values: if a key allowed
                                    // 0..10, a value of 12 would give ranged 10, and the mismatch
                                    // would stop the whole sync.
                                    int ranged = Math.max(key.minValue, Math.min(key.maxValue, clamped));
                                    String prefName = key.paramName;
                                    // an out of range or unsupported value stops the sync
                                    if (clamped != ranged || key == SettingKey.UNSUPPORTED) {
                                        valid = false;
                                        break;
                                    }
                                    // INVERTED is sent negated (5 becomes "-5") while extras keep
                                    // 5.
                                    params.put(prefName, String.valueOf(key == SettingKey.INVERTED ? -clamped : clamped));
                                    if (key == SettingKey.SPEED) {
                                        // SPEED is sent as is but recorded in extras 300 lower,
                                        // e.g. 450 becomes "150".
                                        clamped -= 300;
                                    }
                                    extras.put(prefName, String.valueOf(clamped));
                                }
                                if (valid) {
                                    String url = "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(params);
                                    SettingsUtils.parseSettingsUrl(url);
                                    HashMap currentSettings = SettingsSync.currentSettings(appCtx);
                                    // The request's overrides are the current settings with the
                                    // preset's extras laid over them.
                                    HashMap overrides = new HashMap(currentSettings);
                                    overrides.putAll(extras);
                                    RequestConfig config = new RequestConfig(appCtx, url, "settings", overrides, null);
                                    config.extras = currentSettings;
                                    config.parameters = extras;
                                    config.listener = presetCallback;
                                    // State is initialized before adding to the queue and starting
                                    // the next request.
                                    SettingsSync.initState(appCtx);
                                    SettingsSync.requestQueue.add(config);
                                    SettingsSync.startNext();
                                    return;
                                }
                            } catch (Exception e) {
                                // a failed request is reported like invalid values below
                            }
                        }
                        // Reached when a sync became pending, a value was invalid or building the
                        // request threw: clear syncing and show the retry message.
                        this.syncing = false;
                        this.messageRes = R.string.aurora_api_settings_retry_unavailable;
                        bumpCounter();
                        return;
                    }
                }
                // Settings that differ from the stored ones get the retry message without any
                // request.
                this.messageRes = R.string.aurora_api_settings_retry_unavailable;
                bumpCounter();
            }
        }
    }
}
