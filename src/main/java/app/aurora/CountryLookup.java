/*
 * Looks up and caches a country name for each widget location in shared preferences, keyed by the
 * exact coordinates. lookupName and displayName read the stored name; requestLookup schedules a
 * background lookup for coordinates that still lack one, and storeName writes the result. Non-GPS
 * lookups are throttled per key with lastRequest and pendingKeys, which are guarded by lock. GPS
 * locations are handed to LocationNames instead and fall back to the name stored for the last
 * named GPS point.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CountryLookup {

    /**
     * Guards pendingKeys, lastRequest and the read-compare-write in storeName, so concurrent
     * callers see a consistent throttle state.
     */
    public static final Object lock = new Object();
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final HashSet pendingKeys = new HashSet();
    /**
     * Maps a location key to the elapsedRealtime of its last scheduled lookup.
     */
    public static final HashMap lastRequest = new HashMap();

    /**
     * Returns null for inactive locations or when nothing is stored; otherwise the stored value
     * after CountryCodes.normalize.
     */
    public static String lookupName(Context context, WidgetLocation loc) {
        if (!loc.active) {
            return null;
        }
        SharedPreferences prefs = AppPrefs.getInstance(context).getPrefs();
        String key = locationKey(loc.latitude, loc.longitude);
        String name = CountryCodes.normalize(prefs.getString(key, null));
        if (name != null) {
            return name;
        }
        // A GPS location with no name under its own key may reuse the name saved for the point
        // recorded in gps_name_lat and gps_name_lon, but only while AppPrefs.isNearGpsName accepts
        // the current coordinates.
        if (!loc.gps || !AppPrefs.isNearGpsName(loc.latitude, loc.longitude)) {
            return null;
        }
        try {
            // A malformed stored coordinate makes parseDouble throw NumberFormatException, which
            // is an IllegalArgumentException and yields null.
            return CountryCodes.normalize(prefs.getString(locationKey(Double.parseDouble(prefs.getString("gps_name_lat", "NaN")), Double.parseDouble(prefs.getString("gps_name_lon", "NaN"))), null));
        } catch (IllegalArgumentException unused) {
            return null;
        }
    }

    /**
     * For lat -0.0 and lon 12.5 the key is "location_country.0.0,12.5", because -0.0 == 0.0 is
     * true in Java.
     */
    public static String locationKey(double lat, double lon) {
        // Negative zero is stored under the same key as zero.
        return "location_country." + Double.toString((lat == 0.0d ? 0.0d : lat)) + "," + Double.toString((lon == 0.0d ? 0.0d : lon));
    }

    public static String displayName(Context context, WidgetLocation loc) {
        String flag = CountryCodes.toFlagEmoji(lookupName(context, loc));
        return flag.isEmpty() ? loc.name : flag + " " + loc.name;
    }

    /**
     * Index 0 of getLocations is the GPS slot; each entry holds latitude, longitude and name as
     * strings, and parseDouble throws on malformed values.
     */
    public static WidgetLocation locationAt(Context context, int i) {
        String[] latLonName = AppPrefs.getInstance(context).getLocations()[i];
        double lat = Double.parseDouble(latLonName[0]);
        double lon = Double.parseDouble(latLonName[1]);
        boolean isGps = i == 0;
        // Non-GPS slots are always active; the GPS slot is inactive only when no saved location
        // exists and the coordinates are exactly 0,0 or 1,1.
        return new WidgetLocation(lat, lon, latLonName[2], !isGps || AppPrefs.hasSavedLocation() || (!(lat == 0.0d && lon == 0.0d) && !(lat == 1.0d && lon == 1.0d)), isGps);
    }

    /**
     * Does nothing when the location is inactive or already named.
     */
    public static void requestLookup(Context context, WidgetLocation loc) {
        Context app = context.getApplicationContext();
        if (!loc.active || lookupName(app, loc) != null) {
            return;
        }
        if (loc.gps) {
            LocationNames.updateLocationName(app);
            return;
        }
        String key = locationKey(loc.latitude, loc.longitude);
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            HashMap map = lastRequest;
            Long last = (Long) map.get(key);
            // A key that is still pending, or was requested less than 60000 ms ago, is skipped; a
            // request at 30 s after the last one returns here, one at 61 s proceeds.
            if (pendingKeys.contains(key) || last != null && now - last < 60000L) {
                return;
            }
            // The whole map is dropped past 256 entries to bound memory, which also forgets every
            // throttle timestamp.
            if (map.size() > 256) {
                map.clear();
            }
            map.put(key, now);
            pendingKeys.add(key);
        }
        // The locale comes from the caller's context rather than the application context.
        Locale locale = PlaceNameResolver.getLocale(context);
        executor.execute(new BackgroundTask5(app, loc, locale, key, 0));
    }

    /**
     * Ignores names that normalize to null and coordinates outside -90..90 and -180..180, since
     * parseRangedNumber throws IllegalArgumentException for them.
     */
    public static void storeName(Context context, double lat, double lon, String name) {
        String value = CountryCodes.normalize(name);
        if (value == null) {
            return;
        }
        // Coordinates out of range are not stored.
        try {
            NumberParser.parseRangedNumber(String.valueOf(lat), -90.0d, 90.0d);
            NumberParser.parseRangedNumber(String.valueOf(lon), -180.0d, 180.0d);
        } catch (IllegalArgumentException unused) {
            return;
        }
        SharedPreferences sp = AppPrefs.getInstance(context).getPrefs();
        synchronized (lock) {
            String current = sp.getString(locationKey(lat, lon), null);
            if (value.equals(current)) {
                return;
            }
            // The revision counter grows only when the stored value changes, so readers can
            // compare revisions to detect updates; apply writes asynchronously.
            sp.edit().putString(locationKey(lat, lon), value).putLong("location_country_revision", sp.getLong("location_country_revision", 0L) + 1).apply();
        }
    }
}
