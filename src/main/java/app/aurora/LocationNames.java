/*
 * Decides whether the first saved location needs a fresh reverse-geocoded name, and starts at most
 * one background lookup per coordinates-and-locale key. A name is refreshed when it is missing,
 * stale, far from the coordinates or in another locale. Two static collections record lookups
 * started and their start times, and both are guarded by the lock of pendingKeys. The lookup runs
 * on BackgroundExecutor and receives the request key.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;


public abstract class LocationNames {
    /**
     * Holds keys of lookups that have been started, and its monitor also guards lastRequested.
     */
    public static final HashSet pendingKeys = new HashSet();
    /**
     * Maps each request key to its start time in ms, and is emptied all at once after it grows
     * past 64 entries.
     */
    public static final HashMap lastRequested = new HashMap();

    /**
     * Only these three preference keys match; any other key, including null, gives false.
     */
    public static boolean isLocationNameKey(String str) {
        return "gps_fix_revision".equals(str) || "gps_name_revision".equals(str) || "selected_location".equals(str);
    }

    public static void updateLocationName(Context context) {
        Context applicationContext = context.getApplicationContext();
        AppPrefs settingsStore = AppPrefs.getInstance(applicationContext);
        settingsStore.getClass();
        String[] location2 = AppPrefs.getLocations()[0];
        double doubleBetween;
        double doubleBetween2;
        // Latitude must lie within ±90 and longitude within ±180; any exception while parsing ends
        // the method with no lookup.
        try {
            doubleBetween = NumberParser.parseRangedNumber(location2[0], -90.0d, 90.0d);
            doubleBetween2 = NumberParser.parseRangedNumber(location2[1], -180.0d, 180.0d);
            // Without a saved location, the coordinates 0,0 and 1,1 count as placeholders and are
            // skipped.
            if (!AppPrefs.hasSavedLocation() && ((doubleBetween == 0.0d && doubleBetween2 == 0.0d) || (doubleBetween == 1.0d && doubleBetween2 == 1.0d))) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        final SharedPreferences sharedPrefs = AppPrefs.getPrefs();
        long fetchedAt = sharedPrefs.getLong("gps_name_fetched", 0L);
        // The age of the stored name turns negative if the clock has moved back since it was
        // fetched.
        long currentTimeMillis = System.currentTimeMillis() - fetchedAt;
        // The lookup is skipped only when all of these hold: the stored name is near these
        // coordinates, it was made for the current locale, its age lies in [0, 86400000) ms (under
        // 24 h), and CountryLookup resolves a name. For example, a name fetched 2 h ago (7200000
        // ms) can still be kept.
        if (AppPrefs.isNearGpsName(doubleBetween, doubleBetween2) && PlaceNameResolver.getLocale(AppPrefs.appContext).toString().equals(sharedPrefs.getString("gps_name_locale", "")) && currentTimeMillis >= 0 && currentTimeMillis < 86400000 && CountryLookup.lookupName(applicationContext, new WidgetLocation(doubleBetween, doubleBetween2, location2[2], true, true)) != null) {
            return;
        }
        final Locale locale = PlaceNameResolver.getLocale(applicationContext);
        final String locale2 = locale.toString();
        // The key combines the coordinates and the locale, for example 51.5 and -0.12 in en_GB
        // give "51.5,-0.12:en_GB".
        final String requestKey = new StringBuilder().append(doubleBetween).append(",").append(doubleBetween2).append(":").append(locale2).toString();
        HashSet hashSet = pendingKeys;
        // Skips requests still running or made for the same key within the last minute.
        synchronized (hashSet) {
            HashMap hashMap = lastRequested;
            Long l = (Long) hashMap.get(requestKey);
            final long currentTimeMillis2 = System.currentTimeMillis();
            // A key start time that lies in the future does not block a new request, so a clock
            // set back cannot stall lookups.
            if (hashSet.contains(requestKey) || (l != null && currentTimeMillis2 >= l.longValue() && currentTimeMillis2 - l.longValue() < 60000)) {
                return;
            }
            // Clearing the map bounds its size, but it also forgets the one-minute throttle for
            // every other key.
            if (hashMap.size() > 64) {
                hashMap.clear();
            }
            hashMap.put(requestKey, Long.valueOf(currentTimeMillis2));
            hashSet.add(requestKey);
        }
        // The lookup is submitted after the lock is released.
        BackgroundExecutor.executor.execute(new ReverseGeocodeTask(applicationContext, doubleBetween, doubleBetween2, locale, settingsStore, locale2, requestKey));
    }

}
