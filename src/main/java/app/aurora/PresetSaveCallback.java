/*
 * Finishes a settings toggle on the SettingsViewModel. On success it stores the alert preset JSON
 * and marks the model dirty; otherwise it sets the alerts-only message. The counter is bumped
 * either way.
 */
package app.aurora;

import android.content.Context;

import app.rating.ReviewState;

import com.welvabex.auroraalerts.R;

public final class PresetSaveCallback implements ToggleListener {
    public final SettingsViewModel owner;
    public final Context context;
    public final ReviewState selection;

    public PresetSaveCallback(
            SettingsViewModel owner,
            Context context,
            ReviewState selection
    ) {
        this.owner = owner;
        this.context = context;
        this.selection = selection;
    }

    @Override
    public void onToggled(boolean enabled) {
        Context context = this.context;
        ReviewState selection = this.selection;
        SettingsViewModel owner = this.owner;

        owner.syncing = false;
        if (enabled) {
            try {
                // commit writes synchronously; any exception while building or saving the JSON is
                // swallowed, and ready and dirty are updated anyway.
                AppPrefs.getInstance(context).getPrefs().edit().putString(
                        "alert_preset_selection",
                        AuroraWidgetHelper.buildPayloadJson(
                                owner.settings,
                                owner.location,
                                selection
                        )
                ).commit();
            } catch (Exception ignored) {
            }
            owner.ready = false;
            owner.dirty = true;
        } else {
            owner.messageRes = R.string.settings_message_alerts_only;
        }
        owner.bumpCounter();
    }
}
