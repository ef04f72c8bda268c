/*
 * Mode 0 stores the weekly outlook choice, marks it as user-selected, and saves the full set of
 * slider and switch values. Mode 1 stores the paused flag and queues a settings request carrying
 * the token and alert choices. If there is no valid token, or building the request throws, mode 1
 * reverts the switch and shows a toast.
 */
package app.aurora;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.welvabex.auroraalerts.R;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

/**
 * Mode 0 is the weekly outlook switch on SettingsFragment2 and mode 1 the alerts-paused switch on
 * SettingsFragment.
 */
public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object owner;

    public SettingsToggleListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0: {
                SettingsFragment2 settingsFragment = (SettingsFragment2) this.owner;
                // Returns without saving while updatingControls is true.
                if (settingsFragment.updatingControls) return;
                SettingsSync.initState(settingsFragment.requireContext());
                AppPrefs.getInstance(settingsFragment.requireContext()).getClass();
                // The UserSelected flag is what makes AlertSettings.load honour an off choice;
                // without it the outlook still counts as on.
                AppPrefs.getPrefs().edit().putBoolean("WeeklyAuroraOutlook", isChecked)
                        .putBoolean("WeeklyAuroraOutlookUserSelected", true).apply();
                // Resends every bar position and alert switch, with true as the last argument.
                settingsFragment.saveSettings(settingsFragment.ovationBar.getProgress(), settingsFragment.kpBar.getProgress(), settingsFragment.speedBar.getProgress(), settingsFragment.bzBar.getProgress(), settingsFragment.densityBar.getProgress(), settingsFragment.btBar.getProgress(), settingsFragment.ovationSwitch.isChecked(), settingsFragment.kpSwitch.isChecked(), settingsFragment.solarSwitch.isChecked(), true);
                return;
            }
            default: {
                SettingsFragment settingsFragment = (SettingsFragment) this.owner;
                if (settingsFragment.suppressListener) return;
                Context context = settingsFragment.requireContext();
                ArrayDeque<RequestConfig> arrayDeque = SettingsSync.requestQueue;
                AppPrefs.getInstance(context).getClass();
                // Without a valid tag token the paused flag is not stored and the code falls
                // through to the revert below.
                if (FcmRegistrar.isValidToken(AppPrefs.getTagToken())) {
                    try {
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("android", "1");
                        params.put("token", AppPrefs.getTagToken());
                        params.put("version", "3.4");
                        params.put("weekly_outlook", AppPrefs.isWeeklyOutlookEnabled() ? "1" : "0");
                        params.put("disabledOvation", String.valueOf(AppPrefs.getBooleanPref("OvationChecked")));
                        params.put("disabledKp", String.valueOf(AppPrefs.getBooleanPref("KpChecked")));
                        params.put("disabledSolar", String.valueOf(AppPrefs.getBooleanPref("SolarChecked")));
                        SettingsSync.initState(context);
                        // commit writes before returning, so the snapshot taken by currentSettings
                        // below already holds the new paused value.
                        AppPrefs.getPrefs().edit().putBoolean("alerts_paused", isChecked).commit();
                        RequestConfig request = new RequestConfig(context, "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(params), "settings", SettingsSync.currentSettings(context), null);
                        request.active = true;
                        arrayDeque.add(request);
                        // startNext is called after queuing so the new request can be picked up.
                        SettingsSync.startNext();
                        return;
                    } catch (Exception e) {
                        // When nothing is left queued but a pending state remains, finishSync is
                        // called so that state is not left open.
                        if (arrayDeque.isEmpty() && SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState != null) {
                            SettingsSync.finishSync(context);
                        }
                    }
                }
                // Revert the switch when the change could not be sent
                settingsFragment.syncAlertsSwitch();
                Toast.makeText(settingsFragment.requireContext(), R.string.alerts_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
