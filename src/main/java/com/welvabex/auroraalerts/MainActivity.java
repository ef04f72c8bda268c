package com.welvabex.auroraalerts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.aurora.AlertsFragment;
import app.aurora.AppPrefs;
import app.aurora.AuroraFragment;
import app.aurora.ConfigLoader;
import app.aurora.DeferredStartupTask;
import app.aurora.ForecastChartsFragment;
import app.aurora.GpsLocationTracker;
import app.aurora.InfoFragment;
import app.aurora.KpForecastFragment;
import app.aurora.LayoutRefresher;
import app.aurora.LocationChangeHelper;
import app.aurora.LocationSetupFragment;
import app.aurora.MainActivityAction;
import app.aurora.MainActivityCallback;
import app.aurora.NumberParser;
import app.aurora.PrefChangeListener;
import app.aurora.SettingsFragment;
import app.aurora.SettingsFragment2;
import app.aurora.SettingsState;
import app.aurora.StatusIconBinder;
import app.aurora.UpdateDialogFragment;
import app.config.AppConfig;

/**
 * The main screen: a bottom navigation over the Aurora tab (a pager of the dashboard, the 3-day Kp
 * forecast and the forecast charts), alert settings, app settings and the what's-new tab. The
 * other tabs, the saved-locations list and the add-location screen take the pager's place in the
 * tab container. Startup work (push registration, the update check and the location permission
 * prompt) runs once the first frame is posted.
 */
public class MainActivity extends AppCompatActivity {
    /** The weather-icons font the dashboard and the location screens draw their glyphs with. */
    public static Typeface weatherIconFont;
    /** The old screens' name for the same font. */
    public static Typeface weatherIcons;
    public static MainActivity instance;

    public BottomNavigationView bottomNav;
    public Menu optionsMenu;
    public boolean startupPermissionRequested;
    public boolean decorPosted;
    public LayoutRefresher permissionWatcher;
    /** Asks for the location permission once the layout has settled (MainActivityAction default). */
    public final Runnable delayedStatusRunnable = new MainActivityAction(this, 4);
    public final PrefChangeListener prefListener = new PrefChangeListener(this, 7);
    public GpsLocationTracker gpsTracker;
    public ViewPager pager;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Shows the update dialog when the config feed names a newer version than this one (3.4)
     * and the user has not declined this version's prompt before.
     */
    public static void showAppUpdateDialog(MainActivity activity) {
        SettingsState state = ConfigLoader.INSTANCE.liveData.getValue();
        if (state == null || state.result == null || AppConfig.compareVersions(state.result.version, "3.4") <= 0) return;
        AppPrefs.getInstance(activity);
        if (AppPrefs.getPrefs().getBoolean("update_declined_3.4_57", false)) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (activity.isFinishing() || activity.isDestroyed() || fm.isStateSaved() || fm.findFragmentByTag("app-update") != null) return;
        UpdateDialogFragment dialog = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("latest", state.result.version);
        dialog.setArguments(args);
        dialog.show(fm, "app-update");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The app's text size (app_text_percent) applies to everything this screen inflates.
        super.attachBaseContext(NumberParser.localizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (weatherIconFont == null) {
            weatherIconFont = Typeface.createFromAsset(getAssets(), "fonts/weathericons-regular-webfont.ttf");
            weatherIcons = weatherIconFont;
        }
        AppPrefs.getInstance(this);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        bottomNav = findViewById(R.id.nav_view);
        bottomNav.setOnNavigationItemSelectedListener(this::selectFragment);
        LocationChangeHelper.pendingChange.observe(this, new MainActivityCallback(this, 0));
        ConfigLoader.INSTANCE.liveData.observe(this, new MainActivityCallback(this, 1));
        if (savedInstanceState == null) {
            // A widget opens the dashboard of its location; everything else starts there too.
            bottomNav.setSelectedItemId(R.id.tab_aurora);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container_main) == null) {
            // Recreated on the Aurora tab: the restored pages go back into the pager.
            showForecastPages();
        } else {
            pager.setVisibility(View.GONE);
            findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
        }
        // Startup work waits until the first frame is posted.
        getWindow().getDecorView().post(new MainActivityAction(this, 1));
    }

    /**
     * Shows the chosen bottom-navigation item: the forecast pages for the Aurora tab, otherwise its
     * fragment in the tab container. Reselecting the current item (AlertsFragment.refreshMenu)
     * leaves the locations screens the same way.
     */
    public boolean selectFragment(MenuItem item) {
        int id = item.getItemId();
        Fragment fragment;
        int title;
        if (id == R.id.tab_alerts) {
            fragment = new SettingsFragment2();
            title = R.string.alerts_setting_title;
        } else if (id == R.id.tab_settings) {
            fragment = new SettingsFragment();
            title = R.string.title_settings;
        } else if (id == R.id.tab_info) {
            fragment = new InfoFragment();
            title = R.string.info_title;
        } else {
            fragment = null;
            title = R.string.app_name_menu;
        }
        if (fragment == null ? !showForecastPages() : !showInContainer(fragment)) return false;
        setToolbarTitle(getString(title));
        // The settings tab hides the action bar's settings button; the other tabs show it.
        if (optionsMenu != null) optionsMenu.findItem(R.id.menu_settings).setVisible(id != R.id.tab_settings);
        return true;
    }

    /** Opens the saved-locations list in the tab container. */
    public void showLocations() {
        if (showInContainer(new AlertsFragment())) setToolbarTitle(getString(R.string.myLocation));
    }

    /** Opens the add-location screen (My locations' '+'): it checks the free quota, then the picker. */
    public void showLocationSetup() {
        if (showInContainer(new LocationSetupFragment())) setToolbarTitle(getString(R.string.myLocation));
    }

    /**
     * The Aurora tab: the tab container is emptied and hidden and the pager shows the dashboard,
     * the 3-day Kp forecast and the charts. Pages left earlier are attached again as they were.
     */
    public boolean showForecastPages() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return false;
        Fragment current = fm.findFragmentById(R.id.container_main);
        if (current != null) fm.beginTransaction().remove(current).commit();
        findViewById(R.id.settings_root).setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        if (pager.getAdapter() == null) pager.setAdapter(new ForecastPages(this));
        return true;
    }

    /**
     * Puts fragment in the tab container in place of the pager. The pages are detached while
     * hidden, so they stop until the Aurora tab is shown again.
     */
    public boolean showInContainer(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return false;
        if (pager.getAdapter() != null) pager.setAdapter(null);
        pager.setVisibility(View.GONE);
        findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
        fm.beginTransaction().replace(R.id.container_main, fragment).commit();
        return true;
    }

    /** The dashboard page, while it is attached to the pager. */
    public AuroraFragment dashboard() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AuroraFragment && fragment.getView() != null) return (AuroraFragment) fragment;
        }
        return null;
    }

    /** Whether the dashboard page is the one on screen (the review prompt waits for it). */
    public boolean isDashboardShowing() {
        return pager.getVisibility() == View.VISIBLE && pager.getCurrentItem() == 0 && dashboard() != null;
    }

    public void setToolbarTitle(String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setTitle(title);
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Location 0 follows the device: a fresh fix is asked for whenever the permission allows it. */
    public void refreshLocationData() {
        if (!hasLocationPermission()) return;
        if (gpsTracker == null) gpsTracker = GpsLocationTracker.create(this);
        gpsTracker.start();
    }

    /**
     * Push registration, the update check and the location permission prompt. Notifications are
     * asked for where they are set up (the Alerts tab and the alert status dialog).
     */
    public void scheduleStartup() {
        if (isFinishing() || isDestroyed()) return;
        getWindow().getDecorView().post(new DeferredStartupTask(getApplicationContext(), 2));
        ConfigLoader.INSTANCE.load();
        if (permissionWatcher == null && !startupPermissionRequested) {
            permissionWatcher = new LayoutRefresher(this, bottomNav, 1);
            bottomNav.post(permissionWatcher);
        }
        refreshLocationData();
    }

    /** The location prompt (MainActivityAction, request code 123): a grant starts a fix at once. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123 && hasLocationPermission()) refreshLocationData();
    }

    /** Refreshes the alert status icon on the dashboard, if it is showing. */
    public void updateStatusIcon() {
        AuroraFragment dashboard = dashboard();
        if (dashboard != null) {
            StatusIconBinder.applyStatusIcon((ImageView) dashboard.getView().findViewById(R.id.bannerImage));
        }
    }

    /** Alert settings were saved: the status icon follows them. */
    public void onSettingsChanged() {
        updateStatusIcon();
    }

    /** The old alerts screen's call after sending its settings: the status icon follows them. */
    public void colorMenu() {
        onSettingsChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_settings) {
            bottomNav.setSelectedItemId(R.id.tab_settings);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A location change noticed while away is shown now.
        getWindow().getDecorView().post(new MainActivityAction(this, 0));
        updateStatusIcon();
    }

    @Override
    protected void onStop() {
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefListener);
        if (gpsTracker != null) gpsTracker.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * The Aurora tab's pages. All of them stay resumed while attached (the legacy behaviour the
     * pages are written for: the charts page checks itself whether it is on screen).
     */
    public static final class ForecastPages extends FragmentPagerAdapter {
        public final Context context;

        @SuppressWarnings("deprecation")
        public ForecastPages(MainActivity activity) {
            super(activity.getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.context = activity;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 1) return new KpForecastFragment();
            if (position == 2) return new ForecastChartsFragment();
            return new AuroraFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(position == 1 ? R.string.forecast_page_3_days
                    : position == 2 ? R.string.forecast_page_charts : R.string.forecast_page_today);
        }
    }
}
