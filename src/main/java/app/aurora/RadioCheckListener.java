/*
 * Serves three radio groups from one class, with mode choosing the handler. Mode 0 recolours the
 * hourly panel's tabs and may store its KP or HP60 source choice. Mode 1 stores the ACE or DSCOVR
 * solar-wind source. Any other mode stores the now-or-future forecast period, logs real changes
 * and redraws the fragment's gauges. Modes 1 and 2 write to the "FCMSharedPref" shared preferences
 * using apply.
 */
package app.aurora;

import android.widget.RadioGroup;

import com.welvabex.auroraalerts.HourlyHp60Panel;
import com.welvabex.auroraalerts.R;

import app.dispatch.ApiClient;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public RadioCheckListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Fixes mode 2, which is handled by the default branch.
     */
    public RadioCheckListener(AuroraFragment container, AppPrefs settingsStore) {
        this.mode = 2;
        this.target = container;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (this.mode) {
            case 0: {
                Object container = this.target;
                int unused = HourlyHp60Panel.DEFAULT_SELECTION;
                HourlyHp60Panel panel = (HourlyHp60Panel) container;
                // Tab colours are refreshed on every change, before the kpSelected check.
                panel.updateTabColors();
                // The preference is written only when panel.kpSelected is false and a source
                // listener is set. That listener's target is then treated as an
                // HourlyForecastController to reach its preferences.
                if (!panel.kpSelected) {
                    AlertMarker listener = panel.sourceListener;
                    if (listener != null) {
                        // True only when the checked button is the panel's KP button.
                        boolean kpSelected = checkedId == panel.kpButton.getId();
                        ((HourlyForecastController) ((ApiClient) listener).target).prefs.edit()
                                .putBoolean("hourly_forecast_source_kp", kpSelected).apply();
                    }
                }
                return;
            }
            case 1: {
                ExecutorService executor = SettingsFragment.executor;
                boolean isAce = checkedId == R.id.settings_satellite_ace;
                // Any checked id other than the ACE button maps to "DSCOVR".
                String source = isAce ? "ACE" : "DSCOVR";
                AppPrefs.appContext
                        .getSharedPreferences("FCMSharedPref", 0).edit()
                        .putString("solar_wind_source", "ACE".equals(source) ? "ACE" : "DSCOVR").apply();
                return;
            }
            default: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                AuroraFragment container = (AuroraFragment) this.target;
                // The previous value is read before writing, so analytics fires only when the
                // period actually changes. The default is false.
                boolean previousFuture = AppPrefs.appContext
                        .getSharedPreferences("FCMSharedPref", 0).getBoolean("solar_wind_future", false);
                // Checking rbToday stores future as true, and any other button stores false.
                boolean nextFuture = checkedId == R.id.rbToday;
                if (previousFuture != nextFuture) {
                    LinkedHashMap params = AnalyticsParams.create(nextFuture ? "future" : "now", "period");
                    AnalyticsManager.trackTap("forecast_period", params);
                }

                AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).edit().putBoolean("solar_wind_future", nextFuture).apply();
                // Gauges are redrawn after the new value has been written, so they read the
                // updated preference.
                container.updateGauges();
                return;
            }
        }
    }
}
