/*
 * Looks up a place name for a coordinate and, when one is found, saves it with the coordinate and
 * source tag. Lookup failures are swallowed, and pendingKey is then removed from the shared
 * LocationNames.pendingKeys set.
 */
package app.aurora;

import android.content.Context;

import java.util.HashSet;
import java.util.Locale;

public final class ReverseGeocodeTask implements Runnable {
    public final Context context;
    public final double latitude;
    public final double longitude;
    public final Locale locale;
    public final AppPrefs cache;
    public final String sourceTag;
    public final String pendingKey;

    public ReverseGeocodeTask(Context context, double latitude, double longitude, Locale locale, AppPrefs settingsStore, String sourceTag, String pendingKey) {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locale = locale;
        this.cache = settingsStore;
        this.sourceTag = sourceTag;
        this.pendingKey = pendingKey;
    }

    @Override
    public final void run() {
        Context context = this.context;
        double latitude = this.latitude;
        double longitude = this.longitude;
        Locale locale = this.locale;
        AppPrefs settingsStore = this.cache;
        String sourceTag = this.sourceTag;
        String pendingKey = this.pendingKey;
        try {
            String lookupPlaceName = PlaceNameResolver.lookupPlaceName(latitude, longitude, context, locale);
            if (lookupPlaceName != null) {
                settingsStore.saveGpsName(latitude, longitude, lookupPlaceName, sourceTag);
            }
        } catch (Exception ignored) {
        } finally {
            // The removal sits in finally so the key is released even when the lookup throws, and
            // it holds the set's lock because HashSet isn't thread-safe.
            HashSet<String> set = LocationNames.pendingKeys;
            synchronized (set) {
                set.remove(pendingKey);
            }
        }
    }
}
