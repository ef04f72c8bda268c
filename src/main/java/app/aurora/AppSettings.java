/*
 * Reacts to shared-preference changes by key, and the mode given at construction picks which keys
 * count. Mode 0 watches only the three background keys and posts a kind-4 DispatchRunnable for the
 * alerts object to AppBackground's handler. Any other mode watches location, language and
 * data-source keys.
 */
package app.aurora;

import android.content.SharedPreferences;

import app.dispatch.DispatchRunnable;
import com.welvabex.auroraalerts.AuroraAlerts;
import com.welvabex.auroraalerts.AuroraWidgetJob;

public final class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int mode;
    public final AuroraAlerts alerts;

    public AppSettings(AuroraAlerts alerts, int mode) {
        this.mode = mode;
        this.alerts = alerts;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        switch (mode) {
            case 0:
            if ("app_background".equals(key) || "app_background_image".equals(key) || "app_background_color".equals(key)) {
                AppBackground.mainHandler.post(new DispatchRunnable(alerts, 4));
            }
            break;
        default:
            if (LocationNames.isLocationNameKey(key) || "selected_location".equals(key) || "locations".equals(key) || "app_language".equals(key) || "solar_wind_source".equals(key) || "prefer_mirror_sources".equals(key)) {
                AuroraAlerts alerts = this.alerts;
                AuroraWidgetHelper.updateAllWidgets(alerts, null);
                // Widgets are refreshed for every matching key, but a "gps_name_revision" change
                // does not reschedule the widget job.
                if (!"gps_name_revision".equals(key)) {
                    AuroraWidgetJob.scheduleJob(alerts);
                }
            }
        }
    }
}
