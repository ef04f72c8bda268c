package com.welvabex.auroraalerts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.aurora.AlertsFragment;
import app.aurora.AppPrefs;
import app.aurora.AuroraFragment;
import app.aurora.ConfigLoader;
import app.aurora.DeferredStartupTask;
import app.aurora.GpsLocationTracker;
import app.aurora.InfoFragment;
import app.aurora.LayoutRefresher;
import app.aurora.LocationChangeHelper;
import app.aurora.MainActivityAction;
import app.aurora.MainActivityCallback;
import app.aurora.PrefChangeListener;
import app.aurora.SettingsFragment;
import app.aurora.SettingsFragment2;
import app.aurora.SettingsState;
import app.aurora.StatusIconBinder;
import app.aurora.UpdateDialogFragment;
import app.config.AppConfig;

/**
 * The main screen: a bottom navigation over the dashboard, alert settings, app settings and the
 * what's-new tab, with the saved-locations list opened from the dashboard. Startup work (push
 * registration, the update check and the location permission prompt) runs once the first frame is
 * posted.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (weatherIconFont == null) {
            weatherIconFont = Typeface.createFromAsset(getAssets(), "fonts/weathericons-regular-webfont.ttf");
            weatherIcons = weatherIconFont;
        }
        AppPrefs.getInstance(this);
        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.nav_view);
        bottomNav.setOnNavigationItemSelectedListener(this::selectFragment);
        LocationChangeHelper.pendingChange.observe(this, new MainActivityCallback(this, 0));
        ConfigLoader.INSTANCE.liveData.observe(this, new MainActivityCallback(this, 1));
        if (savedInstanceState == null) {
            // A widget opens the dashboard of its location; everything else starts there too.
            bottomNav.setSelectedItemId(R.id.tab_aurora);
        }
        // Startup work waits until the first frame is posted.
        getWindow().getDecorView().post(new MainActivityAction(this, 1));
    }

    /** Replaces the tab container's fragment by the one for the chosen bottom-navigation item. */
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
            fragment = new AuroraFragment();
            title = R.string.app_name_menu;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return false;
        fm.beginTransaction().replace(R.id.container_main, fragment).commit();
        setToolbarTitle(getString(title));
        // The settings tab hides the action bar's settings button; the other tabs show it.
        if (optionsMenu != null) optionsMenu.findItem(R.id.menu_settings).setVisible(id != R.id.tab_settings);
        return true;
    }

    /** Opens the saved-locations list in the tab container. */
    public void showLocations() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        fm.beginTransaction().replace(R.id.container_main, new AlertsFragment()).commit();
        setToolbarTitle(getString(R.string.myLocation));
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
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_main);
        if (current instanceof AuroraFragment && current.getView() != null) {
            StatusIconBinder.applyStatusIcon((ImageView) current.getView().findViewById(R.id.bannerImage));
        }
    }

    /** Alert settings were saved: the status icon follows them. */
    public void onSettingsChanged() {
        updateStatusIcon();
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
}
