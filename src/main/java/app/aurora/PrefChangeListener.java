/*
 * Routes shared-preference change callbacks to one screen, chosen by the kind code given at
 * construction. Each branch casts target to a fixed type, so a target that does not match its kind
 * throws ClassCastException on the first change. The callback tests the changed key and calls the
 * matching refresh, reload or re-sync method on that screen, ignoring keys it does not test. Kinds
 * 1, 9 and 12 also do work on every change. Any kind outside 0 to 12 falls to the default branch
 * and is treated as an alerts fragment.
 */
package app.aurora;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import com.welvabex.auroraalerts.AlertPresetsActivity;
import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.EnlilForecastActivity;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.OvationLocationWarningView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Selects the switch branch below: 0 to 12 each map to one screen type, and any other value
     * maps to the alerts fragment.
     */
    public final int kind;
    /**
     * Screen the callback acts on; its runtime type must match what the branch for kind casts to.
     */
    public final Object target;

    public PrefChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        switch (kind) {
            case 0:
                AlertPresetsActivity ac = (AlertPresetsActivity) target;
                if ("settings_sync_revision".equals(key)) ac.refreshUi();
                return;
            case 1:
                SettingsFragment2 rf = (SettingsFragment2) target;
                View v = rf.getView();
                // Runs for every key before the key checks, so the GPS age text is updated even on
                // unrelated changes.
                NumberParser.updateGpsAgeLabel(v);
                if ("settings_sync_revision".equals(key)) {
                    rf.syncControlsFromPrefs();
                }
                if ("TimeStart".equals(key) || "TimeEnd".equals(key) || "ScheduleValid".equals(key)) {
                    rf.refreshLocationInfo();
                }
                if ("repeat_preferences_revision".equals(key) || "tagtoken".equals(key)) {
                    rf.refreshCheckboxes();
                }
                // An access change affects both which buttons show and the checkbox states, so
                // both are refreshed.
                if ("pro_access_revision".equals(key)) {
                    rf.updateButtonVisibility();
                    rf.refreshCheckboxes();
                }
                return;
            case 2:
                AuroraOvalMapActivity ovalMapActivity = (AuroraOvalMapActivity) target;
                // Nothing is touched once the activity is destroyed, and a pending settings sync
                // holds back the GPS marker update.
                if (!ovalMapActivity.destroyed) {
                    if (("settings_sync_revision".equals(key) || "gps_fix_revision".equals(key))
                            && !SettingsSync.hasPending() && !ovalMapActivity.destroyed) {
                        AppPrefs.getInstance(ovalMapActivity).getClass();
                        if (AppPrefs.hasGpsFix()) {
                            double lat = Double.parseDouble(AppPrefs.getGpsLatitude());
                            double lon = Double.parseDouble(AppPrefs.getGpsLongitude());
                            MapMarker gps = null;
                            // If several markers are flagged isGps, the last one in the list is
                            // used.
                            for (MapMarker location : ovalMapActivity.locations) {
                                if (location.isGps) gps = location;
                            }
                            // The marker is replaced only when it is absent or its coordinates
                            // differ. Double.compare returns 0 for equal doubles, so a stored
                            // 69.65 against a new fix of 69.66 replaces it, while a repeat of the
                            // same fix does nothing.
                            if (gps == null
                                    || Double.compare(gps.latitude, lat) != 0
                                    || Double.compare(gps.longitude, lon) != 0) {
                                if (gps != null) ovalMapActivity.locations.remove(gps);
                                // The GPS marker takes its label from the third field of the first
                                // saved location and is always inserted at index 0.
                                String label = AppPrefs.getLocations()[0][2];
                                MapMarker newLocation = new MapMarker(lat, lon, label, true, 0);
                                ovalMapActivity.locations.add(0, newLocation);
                                ovalMapActivity.updateMapLocations();
                                // The fetch is queued on the image executor with the resume
                                // generation read at this moment.
                                int generation = ovalMapActivity.resumeGeneration;
                                ovalMapActivity.imageExecutor.execute(new OvationFetchTask(ovalMapActivity, newLocation, generation, 1));
                                // The map is centred only when no session is active, the first
                                // frame is shown and state is not being restored. sessionActive is
                                // then set, so later fixes leave the view where it is.
                                if (!ovalMapActivity.sessionActive
                                        && ovalMapActivity.currentFrameIndex == 0
                                        && !ovalMapActivity.restoringState) {
                                    ovalMapActivity.mapView.centerOn(newLocation);
                                    ovalMapActivity.sessionActive = true;
                                }
                            }
                        }
                    }
                    // A location rename only relabels the GPS markers and redraws the map view
                    // when it exists; nothing is refetched.
                    if (LocationNames.isLocationNameKey(key)) {
                        AppPrefs.getInstance(ovalMapActivity).getClass();
                        String label = AppPrefs.getLocations()[0][2];
                        for (MapMarker location : ovalMapActivity.locations) {
                            if (location.isGps) location.label = label;
                        }
                        View view = ovalMapActivity.mapView;
                        if (view != null) view.invalidate();
                    }
                }
                return;
            case 3:
                WeakReference activityRef = EnlilForecastActivity.current;
                EnlilForecastActivity ec = (EnlilForecastActivity) target;
                // Frames reload on an access change only while a view model exists and the
                // activity is resumed.
                if ("pro_access_revision".equals(key)) {
                    ForecastViewModel vm = ec.viewModel;
                    if (vm != null && ec.resumed) vm.reloadFrames();
                }
                return;
            case 4:
                ForecastChartsFragment ff = (ForecastChartsFragment) target;
                ff.getClass();
                if ("pro_access_revision".equals(key)) {
                    ForecastViewModel vm2 = ff.viewModel;
                    // Here the reload also needs the player to be listening.
                    if (vm2 != null && vm2.playerState.listening) vm2.reloadFrames();
                }
                return;
            case 5:
                HourlyForecastController hc = (HourlyForecastController) target;
                hc.getClass();
                // A source change only re-renders. Expanding the hourly panel re-renders and then
                // calls refresh(false); collapsing it does not fetch.
                if ("hourly_forecast_source_kp".equals(key)) hc.render();
                if ("hourly_hp60_forecast_expanded".equals(key)) {
                    hc.render();
                    if (hc.prefs.getBoolean("hourly_hp60_forecast_expanded", false)) {
                        hc.refresh(false);
                    }
                }
                if ("com.sampledev.auroraalerts.all".equals(key) || "pro_access_revision".equals(key)) {
                    hc.refresh(false);
                }
                // A sync, a new selection or a change to the saved locations recomputes the source
                // key.
                if ("settings_sync_revision".equals(key)
                        || "selected_location".equals(key)
                        || "locations".equals(key)) {
                    hc.updateSourceKey();
                }
                return;
            case 6:
                ExecutorService executorService = KpForecastFragment.fetchPool;
                KpForecastFragment kc = (KpForecastFragment) target;
                kc.getClass();
                // Any of the three unlock-related keys re-evaluates the unlock state.
                if ("pro_access_revision".equals(key)
                        || "com.sampledev.auroraalerts.unlock27".equals(key)
                        || "com.sampledev.auroraalerts.all".equals(key)) {
                    kc.updateUnlockState();
                }
                // Only a settings sync re-checks the location.
                if ("settings_sync_revision".equals(key)) {
                    kc.checkLocation();
                }
                return;
            case 7:
                Typeface face = MainActivity.weatherIconFont;
                MainActivity main = (MainActivity) target;
                if ("selected_location".equals(key)) {
                    AppPrefs.getInstance(main);
                    // Only selected index 0 reloads location data; other selections are ignored
                    // here.
                    if (AppPrefs.getSelectedLocation() == 0) {
                        main.refreshLocationData();
                    }
                }
                return;
            case 8:
                ReportSubmitter sc = (ReportSubmitter) target;
                sc.getClass();
                if ("tagtoken".equals(key)) {
                    sc.prefs.getClass();
                    // A null token becomes an empty string and any other token is trimmed. It is
                    // stored before the status sends and the queued ReviewStoreRunnable of kind 4.
                    String token = AppPrefs.getToken();
                    sc.token = token != null ? token.trim() : "";
                    sc.sendStatusIfChanged();
                    sc.sendOnResume();
                    sc.executor.execute(new ReviewStoreRunnable(sc, 4));
                }
                if ("selected_location".equals(key) || "locations".equals(key)) {
                    // The counter is incremented on the callback thread before the kind 0 runnable
                    // is posted to the main handler.
                    sc.counter.incrementAndGet();
                    sc.mainHandler.post(new ReviewStoreRunnable(sc, 0));
                }
                return;
            case 9:
                AlertSetupDialog dp = (AlertSetupDialog) target;
                // Every change, whatever the key, posts deferred work to the main handler.
                dp.mainHandler.post(new DeferredRunnable(dp, 0));
                return;
            case 10:
                OvationLocationWarningView type = (OvationLocationWarningView) target;
                if ("gps_attempt_revision".equals(key)
                        || "gps_measured_at".equals(key)
                        || LocationNames.isLocationNameKey(key)
                        || "settings_sync_revision".equals(key)
                        || "selected_location".equals(key)
                        || "locations".equals(key)) {
                    // The pending refresh is removed before it is posted again, so a burst of
                    // matching changes leaves only one refresh queued.
                    Runnable runnable = type.refreshRunnable;
                    type.removeCallbacks(runnable);
                    type.post(runnable);
                }
                return;
            case 11:
                ExecutorService settingsExecutor = SettingsFragment.executor;
                SettingsFragment kr = (SettingsFragment) target;
                kr.getClass();
                // Android passes a null key when the preferences are cleared on newer versions.
                // The startsWith call below would throw on null, so this branch stops here.
                if (key == null) return;
                // Any key with this prefix updates the background label, but only while the
                // fragment is attached.
                if (key.startsWith("app_background") && kr.isAdded()) {
                    kr.updateBackgroundLabel();
                }
                if (LocationNames.isLocationNameKey(key) || "location_country_revision".equals(key)) {
                    if (kr.isAdded()) kr.refreshCityNames();
                }
                // A sync replaces the stored schedule, so unsaved start and end edits are dropped
                // before the labels, city names and alerts switch are redrawn from the prefs.
                if ("settings_sync_revision".equals(key) && kr.isAdded() && kr.getView() != null) {
                    AppPrefs.getInstance(kr.requireContext());
                    kr.pendingEnd = null;
                    kr.pendingStart = null;
                    kr.updateTimeLabels();
                    kr.refreshCityNames();
                    kr.syncAlertsSwitch();
                }
                if ("pro_access_revision".equals(key) && kr.isAdded()) {
                    kr.startRefresh();
                }
                return;
            case 12:
                ExecutorService auroraExecutor = AuroraFragment.backgroundExecutor;
                AuroraFragment aq = (AuroraFragment) target;
                // Nothing runs unless the fragment is attached and has a view; when it does, the
                // GPS age label is updated for every key.
                if (aq.isAdded() && aq.getView() != null) {
                    View widgetView = aq.getView();
                    NumberParser.updateGpsAgeLabel(widgetView);
                    // A country change only re-displays the solar wind block for the launched
                    // widget.
                    if ("location_country_revision".equals(key)) {
                        WidgetLocation widget = AuroraWidgetHelper.resolveLaunchedWidget(aq.requireActivity());
                        aq.showSolarWind(widget);
                    } else {
                        if (LocationNames.isLocationNameKey(key)) aq.loadBannerImage();
                        // Access and sync keys take the else branch, where the banner reloads and
                        // a refresh may follow. All other keys go through the checks inside this
                        // block.
                        if (!"pro_access_revision".equals(key) && !"settings_sync_revision".equals(key)) {
                            if ("WeeklyAuroraOutlook".equals(key) || "WeeklyAuroraOutlookUserSelected".equals(key) || "OvationChecked".equals(key) || "KpChecked".equals(key) || "SolarChecked".equals(key) || "com.sampledev.auroraalerts.ovation".equals(key) || "com.sampledev.auroraalerts.kp".equals(key) || "com.sampledev.auroraalerts.solar".equals(key) || "com.sampledev.auroraalerts.all".equals(key)) {
                                aq.loadBannerImage();
                            }
                            // For a name change on an active widget, matching coordinates need
                            // only the text updated, while different coordinates call
                            // refresh(false).
                            if (LocationNames.isLocationNameKey(key)) {
                                WidgetLocation widget = AuroraWidgetHelper.resolveLaunchedWidget(aq.requireActivity());
                                if (widget.active) {
                                    if (Double.compare(aq.latitude.doubleValue(), widget.latitude) == 0 && Double.compare(aq.longitude.doubleValue(), widget.longitude) == 0) {
                                        aq.showSolarWind(widget);
                                    } else {
                                        aq.refresh(false);
                                    }
                                }
                            }
                        } else {
                            aq.loadBannerImage();
                            WidgetLocation widget = AuroraWidgetHelper.resolveLaunchedWidget(aq.requireActivity());
                            // Example: with fragment and widget both at 60.0 / 25.0 and the same
                            // country name shown, no refresh happens; any one difference triggers
                            // refresh(false).
                            if (Double.compare(aq.latitude.doubleValue(), widget.latitude) != 0
                                    || Double.compare(aq.longitude.doubleValue(), widget.longitude) != 0
                                    || !aq.solarWindView.getText().toString().equals(CountryLookup.displayName(aq.requireContext(), widget))) {
                                aq.refresh(false);
                            }
                        }
                    }
                }
                return;
            default:
                AlertsFragment af = (AlertsFragment) target;
                af.getClass();
                // Keys are checked in this order. Limit and access keys schedule a refresh,
                // country and ovation type keys update the empty state, and location-related keys
                // reload the items; any other key is ignored.
                if (!"savedLocationsFreeLimit.v1".equals(key) && !"pro_access_revision".equals(key)) {
                    if (!"location_country_revision".equals(key) && !"ovationType".equals(key)) {
                        if (LocationNames.isLocationNameKey(key)
                                || "settings_sync_revision".equals(key)
                                || "locations".equals(key)) {
                            af.reloadItems(true);
                        }
                    } else {
                        af.updateEmptyState();
                    }
                } else {
                    af.scheduleRefresh();
                }
                return;
        }
    }
}
