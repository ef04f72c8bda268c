/*
 * Static helpers that store places as one packed preference string, with rows separated by | and
 * fields by ;, and row 0 reserved for the GPS entry. loadLocationState counts stored places,
 * settles the free cap and combines both with the billing entitlement into a LocationQuota, all
 * under the shared lock. saveLocations validates and writes the whole list in one commit,
 * restoring the touched keys on failure. When the place count changes it also bumps an upload
 * revision and posts a deferred startup task to the main thread. Background work goes through a
 * single-thread executor, so tasks run one at a time in submission order.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import app.constraints.TaskRunnable;

import com.welvabex.auroraalerts.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

// Persists saved locations and enforces the free saved-location cap.
public abstract class LocationStore {

    /**
     * Held by loadLocationState so counting and cap resolution happen as one step.
     */
    public static final Object lock = new Object();

    /**
     * One worker thread, so queued submit and load tasks never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void submitLocations(MainActivity activity, String[] rows,
                                           ToggleState button, GeocodeResultHandler onSaved) {
        Context appContext = activity.getApplicationContext();
        BackgroundTask5 task = new BackgroundTask5(appContext, rows, button, onSaved, 2);
        executor.execute(task);
    }

    // Counts stored places, excluding the first (GPS) row.
    public static int countLocationRows(String packed) {
        if (packed == null || packed.isEmpty()) return 0;
        // The -1 limit keeps trailing empty strings; packed values end with |, so
        // "a;b;GPS|1;2;Home|" splits into three elements, the empty last one is skipped, places
        // reaches 2, and 1 is returned.
        String[] rows = packed.split("\\|", -1);
        int places = 0;
        for (int i = 0; i < rows.length; i++) {
            if (i == rows.length - 1 && rows[i].isEmpty()) continue;
            // The limit of 3 keeps a name containing ; in one field; each row needs at least
            // latitude and longitude.
            String[] fields = rows[i].split(";", 3);
            if (fields.length < 2) throw new IllegalStateException("Incomplete location row");
            // Row 0 (GPS) is not range-checked; later rows pass latitude through parseRangedNumber
            // with ±90 and longitude with ±180.
            if (places > 0) {
                NumberParser.parseRangedNumber(fields[0], -90, 90);
                NumberParser.parseRangedNumber(fields[1], -180, 180);
            }
            places++;
        }
        // Drops the GPS row from the count; a lone GPS row gives 0.
        return Math.max(0, places - 1);
    }

    public static int resolveFreeLimit(SharedPreferences prefs, int savedCount, Context context) {
        Object cached = prefs.getAll().get("savedLocationsFreeLimit.v1");
        boolean hasCached = cached instanceof Integer;
        // A stored Integer cap of at least 5 is kept; otherwise the cap is max(5, savedCount + 1),
        // so 7 saved gives 8 and 2 saved gives 5. toIntExact throws ArithmeticException if
        // savedCount is Integer.MAX_VALUE.
        int limit = hasCached && (Integer) cached >= 5 ? (Integer) cached
                : Math.max(5, Math.toIntExact((long) savedCount + 1));
        // The preference is written only when it is missing, not an Integer, or differs from the
        // chosen cap, such as a stored 3 raised to 5.
        if (!hasCached || (Integer) cached != limit) {
            // Validate the raw preference file before persisting a new cap.
            File xml = new File(context.getApplicationInfo().dataDir,
                    "shared_prefs/FCMSharedPref.xml");
            // With no file the checks are skipped. Otherwise the root must be map; any depth-2
            // entry named locations must be a string element, the AppPrefs store must also contain
            // locations, and its text must pass countLocationRows. Any failure is wrapped in
            // IllegalStateException before the cap is written.
            if (xml.exists()) {
                try (FileInputStream in = new FileInputStream(xml)) {
                    XmlPullParser parser = android.util.Xml.newPullParser();
                    boolean root = false;
                    parser.setInput(in, "UTF-8");
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                            if (!"map".equals(parser.getName())) throw new IOException("Invalid preference document");
                            root = true;
                        } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2
                                && "locations".equals(parser.getAttributeValue(null, "name"))) {
                            if (!"string".equals(parser.getName())) throw new IOException("Invalid location storage type");
                            if (!AppPrefs.getInstance(context)
                                    .getPrefs().contains("locations")) {
                                throw new IOException("Incomplete preference load");
                            }
                            countLocationRows(parser.nextText());
                        }
                    }
                    // Also fails a document with no root element at all.
                    if (!root) throw new IOException("Empty preference document");
                } catch (Exception failure) {
                    throw new IllegalStateException("Unreadable location preferences", failure);
                }
            }
            // commit is synchronous and returns false on a failed write; the previous value is
            // then written back, or the key removed if it was absent, before throwing.
            if (!prefs.edit().putInt("savedLocationsFreeLimit.v1", limit).commit()) {
                putPreference(prefs.edit(), "savedLocationsFreeLimit.v1", cached).commit();
                throw new IllegalStateException("Cannot persist location cap");
            }
        }
        return limit;
    }

    public static void loadLocationsAsync(Context context, ResultCallback callback) {
        Context appContext = context.getApplicationContext();
        TaskRunnable task = new TaskRunnable(21, appContext, callback);
        executor.execute(task);
    }

    public static SharedPreferences.Editor putPreference(SharedPreferences.Editor editor,
            String key, Object value) {
        // Each supported type goes to the matching put; null or any other type, such as a string
        // set, removes the key, which is how an absent key is restored.
        if (value instanceof Integer) return editor.putInt(key, (Integer) value);
        if (value instanceof Long) return editor.putLong(key, (Long) value);
        if (value instanceof Boolean) return editor.putBoolean(key, (Boolean) value);
        if (value instanceof String) return editor.putString(key, (String) value);
        if (value instanceof Float) return editor.putFloat(key, (Float) value);
        return editor.remove(key);
    }

    public static LocationQuota loadLocationState(Context context) {
        synchronized (lock) {
            SharedPreferences prefs = AppPrefs.getInstance(context).getPrefs();
            // Counted first because the cap depends on the count.
            int saved = countSavedLocations(prefs);
            int limit = resolveFreeLimit(prefs, saved, context);
            EntitlementReader billing = new EntitlementReader(context, 0);
            TimedFlag entitlement = billing.getEntitlement();
            return new LocationQuota(saved, limit, entitlement);
        }
    }

    public static int countSavedLocations(SharedPreferences prefs) {
        Object cached = prefs.getAll().get("locations");
        if (cached == null) return 0;
        // A missing key counts as zero; a non-string value throws instead of being reset.
        if (!(cached instanceof String)) throw new IllegalStateException("Invalid locations storage");
        return countLocationRows((String) cached);
    }

    public static void saveLocations(Context context, String[][] places, Integer selectedIndex) {
        // Row 0 is the GPS entry, so at least one row is required.
        if (places.length == 0) throw new IllegalArgumentException("GPS row required");
        StringBuilder packed = new StringBuilder();
        for (String[] place : places) {
            // Each place needs latitude, longitude and a non-null name, and the name may not
            // contain |, which would split the row.
            if (place == null || place.length < 3 || place[2] == null || place[2].contains("|"))
                throw new IllegalArgumentException("Invalid place");
            NumberParser.parseRangedNumber(place[0], -90, 90);
            NumberParser.parseRangedNumber(place[1], -180, 180);
            // Every row, including the last, ends with |, matching countLocationRows' skip of the
            // final empty element.
            packed.append(place[0]).append(';').append(place[1]).append(';')
                    .append(place[2]).append('|');
        }
        SharedPreferences prefs = AppPrefs.getInstance(context).getPrefs();
        // Snapshot taken before editing, used to restore the four keys if the commit fails.
        Map<String, ?> oldValues = prefs.getAll();
        // Compares the stored place count with the new rows minus GPS; 3 stored places and 4 new
        // rows (GPS plus 3) count as unchanged.
        boolean deviceCountChanged = countSavedLocations(prefs) != places.length - 1;
        SharedPreferences.Editor edit = prefs.edit().putString("locations", packed.toString());
        if (selectedIndex != null) edit.putInt("selected_location", selectedIndex);
        boolean saved;
        if (deviceCountChanged) {
            // Bump the upload revision under the registration lock.
            synchronized (FcmRegistrar.LOCK) {
                // A missing revision reads as 0, so the first change writes 1.
                long revision = prefs.getLong("gps_upload_revision", 0L) + 1L;
                saved = edit.putLong("gps_upload_revision", revision)
                        .putBoolean("fcm_registration_pending", true).commit();
            }
        } else {
            saved = edit.commit();
        }
        // On failure each of the four keys returns to its snapshot value, and keys that did not
        // exist are removed.
        if (!saved) {
            SharedPreferences.Editor restore = prefs.edit();
            for (String key : java.util.Arrays.asList("locations",
                    "selected_location", "gps_upload_revision",
                    "fcm_registration_pending")) putPreference(restore, key, oldValues.get(key));
            restore.commit();
            throw new IllegalStateException("Cannot persist place");
        }
        // Posted only after a successful commit that changed the place count.
        if (deviceCountChanged) mainHandler.post(new DeferredStartupTask(context, 1));
    }
}
