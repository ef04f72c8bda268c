/*
 * Static access layer over the "FCMSharedPref" preferences, which every preference read and write
 * here uses once getInstance has stored the application context. Saved locations are parsed from a
 * '|'-separated string. The first entry is re-pinned to the saved device coordinates and named
 * from a cached GPS place name, a stored name or formatted coordinates. selectLocation stores the
 * chosen index and queues a settings request through SettingsSync with that location, the token
 * and the weekly-outlook flag.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.welvabex.auroraalerts.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public final class AppPrefs {
    /**
     * Built with type 7, so p() returns a TreeMap for it, because only type 17 yields an
     * ArrayDeque.
     */
    public static final AppPrefs placeholder = new AppPrefs(7);

    /**
     * Assigned only by the first getInstance call; getPrefs and the other static accessors
     * dereference it, so getInstance must have run in this process first.
     */
    public static Context appContext;
    public static AppPrefs instance;
    public static AppPrefs sharedInstance;
    public static AppPrefs backupInstance;
    public final int type;

    public AppPrefs(int type) {
        this.type = type;
    }

    /**
     * Clamps a stored index that no longer fits the list: with 3 locations, a stored 5 or -1 reads
     * as 0, so the result can always index getLocations().
     */
    public static int getSelectedLocation() {
        int i = getPrefs().getInt("selected_location", 0);
        return (i >= 0 && i < getLocations().length) ? i : 0;
    }

    /**
     * Defaults to "1" when nothing is stored, which getLocations treats as an unset position, like
     * 0,0.
     */
    public static String getSavedLat() {
        return getPrefs().getString("lat", "1");
    }

    public static String getSolarWindSource() {
        String s = getPrefs().getString("solar_wind_source", "DSCOVR");
        return "ACE".equals(s) ? "ACE" : "DSCOVR";
    }

    public static boolean hasSavedLocation() {
        return getPrefs().contains("lat") && getPrefs().contains("lon");
    }

    public static boolean getBooleanPref(String str) {
        return getPrefs().getBoolean(str, true);
    }

    /**
     * On unless the user has chosen: while WeeklyAuroraOutlookUserSelected is false the result is
     * true whatever WeeklyAuroraOutlook holds; once it is true, WeeklyAuroraOutlook (default true)
     * decides.
     */
    public static boolean isWeeklyOutlookEnabled() {
        return !getPrefs().getBoolean("WeeklyAuroraOutlookUserSelected", false)
                || getPrefs().getBoolean("WeeklyAuroraOutlook", true);
    }

    /**
     * Returns {lat, lon, name}, with latitude limited to -90..90 and longitude to -180..180 by
     * NumberParser; if either parse throws IllegalArgumentException, which covers
     * NumberFormatException, both coordinates become "0" and the name is kept.
     */
    public static String[] buildLocation(String str, String str2, String str3) {
        try {
            return new String[]{String.valueOf(NumberParser.parseRangedNumber(str, -90.0, 90.0)), String.valueOf(NumberParser.parseRangedNumber(str2, -180.0, 180.0)), str3};
        } catch (IllegalArgumentException unused) {
            return new String[]{"0", "0", str3};
        }
    }

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("FCMSharedPref", 0);
    }

    public static String[][] getLocations() {
        // Entries are joined by '|', each "lat;lon;name"; the split limit of 3 keeps any ';'
        // inside the name, and entries with fewer than two fields or blank text are dropped.
        String string = getPrefs().getString("locations", null);
        ArrayList arrayList = new ArrayList();
        String buildLocation;
        if (string != null) {
            for (String s : string.split("\\|", -1)) {
                if (!s.trim().isEmpty()) {
                    String[] split2 = s.split(";", 3);
                    if (split2.length >= 2) {
                        buildLocation = "";
                        if (split2.length == 3 && !split2[2].trim().isEmpty()) {
                            String s2 = split2[2];
                            if (!"null".equals(s2)) {
                                buildLocation = s2;
                            }
                        }
                        arrayList.add(buildLocation(split2[0], split2[1], buildLocation));
                    }
                }
            }
        }
        // Guarantees at least one entry, built from the saved lat/lon or their "1" defaults, so
        // index 0 always exists.
        if (arrayList.isEmpty()) {
            arrayList.add(buildLocation(getSavedLat(), getSavedLon(), ""));
        }
        // the first entry follows the saved device position
        String[] strArr = (String[]) arrayList.get(0);
        // Entry 0's stored coordinates are kept before being overwritten, to test below whether
        // its stored name still belongs to the new position.
        double d = Double.parseDouble(strArr[0]);
        double d2 = Double.parseDouble(strArr[1]);
        if (hasSavedLocation()) {
            String[] location = buildLocation(getSavedLat(), getSavedLon(), "");
            strArr[0] = location[0];
            strArr[1] = location[1];
        }
        double d3 = Double.parseDouble(strArr[0]);
        double d4 = Double.parseDouble(strArr[1]);
        // The stored name stays a candidate only when the saved position lies within 1000 of the
        // stored one by LocationText.isWithinRadius.
        boolean isWithinRadius = LocationText.isWithinRadius(d3, d4, d, d2, 1000.0);
        String str2 = isWithinRadius ? strArr[2] : null;
        // Precedence: the cached gps_name when near where it was fetched, then the kept stored
        // name unless it is a placeholder, then the localized current-location text when nothing
        // is saved and the point is 0,0 or 1,1, else three decimals, e.g. 64.8378, -147.7164 gives
        // "64.838, -147.716 (gps)".
        strArr[2] = isNearGpsName(d3, d4) ? LocationText.markAsGps(getPrefs().getString("gps_name", null))
                : !LocationText.isPlaceholder(str2) ? LocationText.markAsGps(str2)
                : !hasSavedLocation() && (d3 == 0.0 && d4 == 0.0 || d3 == 1.0 && d4 == 1.0)
                ? appContext.getString(R.string.current_location)
                : String.format(Locale.US, "%.3f, %.3f (gps)", Double.valueOf(d3), Double.valueOf(d4));
        return (String[][]) arrayList.toArray(new String[0][]);
    }

    /**
     * True only when a non-placeholder gps_name exists and the point lies within 1000 of the
     * coordinates saved with it; missing coordinates read as "NaN", and any exception gives false.
     */
    public static boolean isNearGpsName(double latitude, double longitude) {
        SharedPreferences prefs = getPrefs();
        try {
            if (!LocationText.isPlaceholder(prefs.getString("gps_name", null))) {
                return LocationText.isWithinRadius(latitude, longitude, Double.parseDouble(prefs.getString("gps_name_lat", "NaN")), Double.parseDouble(prefs.getString("gps_name_lon", "NaN")), 1000.0);
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String getSavedLon() {
        return getPrefs().getString("lon", "1");
    }

    /**
     * Returns false without writing anything for an index outside the current list; otherwise it
     * returns true once the request is queued, and onComplete goes to ForecastDialogUpdater
     * instead of running here.
     */
    public static boolean selectLocation(int selectedIndex, Runnable onComplete) {
        String[][] locations = getLocations();
        if (selectedIndex < 0 || selectedIndex >= locations.length) return false;

        int currentIndex = getSelectedLocation();
        boolean changed = selectedIndex != currentIndex;
        // Cloned so the callback keeps this snapshot of coordinates and name.
        String[] location = locations[selectedIndex].clone();
        SettingsSync.initState(appContext);
        SharedPreferences.Editor edit = appContext.getSharedPreferences("FCMSharedPref", 0).edit();
        edit.putInt("selected_location", selectedIndex);
        edit.apply();
        if (selectedIndex == 0) {
            LocationNames.updateLocationName(appContext);
        }
        Context context = appContext;
        ForecastDialogUpdater callback = new ForecastDialogUpdater(changed, selectedIndex, location, onComplete);
        getInstance(context);
        // Already sees selectedIndex, because apply updates the in-memory preferences immediately.
        String[] selected = getLocations()[getSelectedLocation()];
        getInstance(context);
        // Values are URI-encoded; a missing token is sent as an empty string.
        String url = "https://service.example/api/android/settings.php?android=1&latlng=1&lat=" + Uri.encode(selected[0])
                + "&lon=" + Uri.encode(selected[1])
                + "&token=" + Uri.encode(getTagToken() == null ? "" : getTagToken())
                + "&version=" + Uri.encode("3.4")
                + "&weekly_outlook=" + (isWeeklyOutlookEnabled() ? "1" : "0")
                + "&localAlertContextReset=1";
        SettingsSync.enqueue(context, url, "latlng", callback, null, false);
        return true;
    }

    public static String getTagToken() {
        return appContext.getSharedPreferences("FCMSharedPref", 0).getString("tagtoken", null);
    }

    public static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    public static String getPref(String str) {
        return appContext.getSharedPreferences("FCMSharedPref", 0).getString(str, "0");
    }

    /**
     * Writes the value and its text only when TimeStart is still 0 or str2 is empty, so a nonzero
     * start survives calls passing a non-empty str2; setTimeEnd applies the same rule to TimeEnd.
     */
    public static void setTimeStart(int i, String time, String str2) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("FCMSharedPref", 0);
        if (sharedPreferences.getInt("TimeStart", 0) != 0 && !"".equals(str2)) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("TimeStart", i);
        edit.putString("TimeStartString", time);
        edit.apply();
    }

    public static void setTimeEnd(int i, String time, String str2) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("FCMSharedPref", 0);
        if (sharedPreferences.getInt("TimeEnd", 0) != 0 && !"".equals(str2)) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("TimeEnd", i);
        edit.putString("TimeEndString", time);
        edit.apply();
    }

    /**
     * The first caller fixes appContext to the application context, not the passed component;
     * later calls ignore their argument and return the same type-0 instance.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        AppPrefs altInstance;
        synchronized (AppPrefs.class) {
            altInstance = instance;
            if (altInstance == null) {
                altInstance = new AppPrefs(0);
                appContext = context.getApplicationContext();
                instance = altInstance;
            }
        }
        return altInstance;
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public static void setBooleanPref(String str, Boolean z) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("FCMSharedPref", 0).edit();
        edit.putBoolean(str, z);
        edit.apply();
        edit.commit();
    }

    /**
     * Callers index this fixed order: ovation ("30"), normalized ovationType ("horizon"), kp
     * ("3"), speed ("100"), bz ("5"), density ("0"), bt ("5").
     */
    public static String[] getOvationSettings() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("FCMSharedPref", 0);
        return new String[]{sharedPreferences.getString("ovation", "30"), SettingsUtils.normalizeViewMode(sharedPreferences.getString("ovationType", "horizon")), sharedPreferences.getString("kp", "3"), sharedPreferences.getString("speed", "100"), sharedPreferences.getString("bz", "5"), sharedPreferences.getString("density", "0"), sharedPreferences.getString("bt", "5")};
    }

    /**
     * Stores a place name only if it still applies: same locale as now, the point within 1.0 of
     * entry 0's coordinates, and a non-null, non-placeholder GPS-marked name; gps_name_revision
     * rises by one per save, e.g. 4 to 5.
     */
    public synchronized void saveGpsName(double latitude, double longitude, String str, String locale) {
        if (!PlaceNameResolver.getLocale(appContext).toString().equals(locale)) {
            return;
        }
        String[] location = getLocations()[0];
        if (!LocationText.isWithinRadius(latitude, longitude, Double.parseDouble(location[0]), Double.parseDouble(location[1]), 1.0)) {
            return;
        }
        String markAsGps = LocationText.markAsGps(str);
        if (markAsGps == null || LocationText.isPlaceholder(markAsGps)) {
            return;
        }
        SharedPreferences prefs = getPrefs();
        prefs.edit().putString("gps_name", markAsGps).putString("gps_name_lat", String.valueOf(latitude)).putString("gps_name_lon", String.valueOf(longitude)).putString("gps_name_locale", locale).putLong("gps_name_fetched", System.currentTimeMillis()).putLong("gps_name_revision", prefs.getLong("gps_name_revision", 0L) + 1).apply();
    }

    /**
     * A changed token sets fcm_registration_pending; the flag is read back after the synchronous
     * commit and a missing flag reads as true, so the registration job is scheduled whenever
     * registration is pending, then DispatchTask is posted to the main thread.
     */
    public static void saveTagToken(String str) {
        if (!FcmRegistrar.isValidToken(str)) {
            return;
        }
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("FCMSharedPref", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("tagtoken", str);
        if (!str.equals(sharedPreferences.getString("tagtoken", null))) {
            edit.putBoolean("fcm_registration_pending", true);
        }
        edit.commit();
        if (sharedPreferences.getBoolean("fcm_registration_pending", true)) {
            AuroraWidgetHelper.scheduleRegistrationJob(appContext);
        }
        new Handler(Looper.getMainLooper()).post(new DispatchTask(3));
    }

    public long a() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Maps the code to its name (empty when unknown) and logs under ProfileInstaller; codes 6, 7
     * and 8 go to the error log with the argument cast to Throwable, the rest to debug.
     */
    public void c(int resultCode, Serializable throwable) {
        String name;
        switch (resultCode) {
            case 1:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                name = "";
                break;
        }
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", name);
            return;
        }
        Log.e("ProfileInstaller", name, (Throwable) throwable);
    }

    public void g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Type 17 yields an ArrayDeque; any other type, including the 0 and 7 used here, yields a
     * TreeMap.
     */
    public Object p() {
        switch (type) {
            case 17:
                return new ArrayDeque<>();
            default:
                return new TreeMap<>();
        }
    }

    // Short names other screens use for the helpers above.
    public static AppPrefs get(Context context) { return getInstance(context); }
    public static SharedPreferences getPreferences() { return getPrefs(); }
    public static SharedPreferences prefs() { return getPrefs(); }
    public static String[] getThresholds() { return getOvationSettings(); }
    public static boolean getBoolean(String key) { return getBooleanPref(key); }
    public static String getToken() { return getTagToken(); }
    public static void saveToken(String token) { saveTagToken(token); }
    public static String getValue(String key) { return getPref(key); }
    public static void putValue(String key, Boolean value) { setBooleanPref(key, value); }

    /** The stored GPS fix ("lat"/"lon", written by GpsLocationTracker): both present and numeric. */
    public static boolean hasGpsFix() {
        // Unlike hasSavedLocation, both values must also parse as numbers; a missing key fails the
        // parse and counts as no fix.
        try {
            Double.parseDouble(getPrefs().getString("lat", ""));
            Double.parseDouble(getPrefs().getString("lon", ""));
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
    /**
     * Returns "1" when nothing is saved; hasGpsFix tells whether a real value exists.
     */
    public static String getGpsLatitude() { return getSavedLat(); }
    public static String getGpsLongitude() { return getSavedLon(); }
}
