/*
 * Immutable saved place holding a name, coordinates, per-setting integer values and two sets of
 * data sources, with a JSON round trip. The constructor normalizes its input. toJson writes the
 * sets as bitmasks, which fromJson reads back through AuroraWidgetHelper.
 */
package app.aurora;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SavedLocation {
    public final String name;
    public final double latitude;
    public final double longitude;
    public final boolean locationValid;
    public final Map<SettingKey, Integer> values;
    public final Set<DataSource> enabledSet;
    public final Set<DataSource> allowedSet;

    public SavedLocation(String name, double latitude, double longitude, boolean locationValid,
                  EnumMap<SettingKey, Integer> values, AbstractSet<DataSource> enabledSet, AbstractSet<DataSource> allowedSet) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // The stored flag is true only when the caller passes true and the coordinates pass
        // AppUtils.isValidLatLon.
        this.locationValid = locationValid && AppUtils.isValidLatLon(latitude, longitude);
        // Clamp every setting into its allowed range
        EnumMap<SettingKey, Integer> normalized = new EnumMap<>(SettingKey.class);
        // Every SettingKey must be present in values, since each entry is unboxed to an int.
        for (SettingKey key : SettingKey.values()) {
            int value = values.get(key);
            // Example: for a key ranging 0 to 10, a stored 15 becomes 10 and -3 becomes 0.
            normalized.put(key, Math.max(key.minValue, Math.min(key.maxValue, value)));
        }
        // The map and both sets are new copies, so later changes to the caller's collections do
        // not reach this object.
        this.values = Collections.unmodifiableMap(normalized);
        this.enabledSet = Collections.unmodifiableSet(new HashSet<>(enabledSet));
        this.allowedSet = Collections.unmodifiableSet(new HashSet<>(allowedSet));
    }

    public static SavedLocation fromJson(String raw) throws JSONException {
        JSONObject json = new JSONObject(raw);
        // All seven keys are read, and a missing or mistyped key throws JSONException.
        return new SavedLocation(
                json.getString("name"),
                json.getDouble("latitude"),
                json.getDouble("longitude"),
                json.getBoolean("location"),
                AuroraWidgetHelper.parseEnumMap(json.getJSONObject("values")),
                AuroraWidgetHelper.flagsFromBits(json.getInt("enabled")),
                AuroraWidgetHelper.flagsFromBits(json.getInt("allowed"))
        );
    }

    public final JSONObject toJson() throws JSONException {
        int enabled = 0;
        for (DataSource source : enabledSet) {
            // Bit n marks the source with ordinal n, so ordinals 0 and 2 give 1 | 4 = 5.
            enabled |= 1 << source.ordinal();
        }
        int allowed = 0;
        for (DataSource source : allowedSet) {
            allowed |= 1 << source.ordinal();
        }
        // NaN or infinite coordinates are written as 0.0, since JSONObject.put rejects non-finite
        // doubles.
        return new JSONObject().put("name", name)
                .put("latitude", AuroraWidgetHelper.isFiniteNumber(latitude) ? latitude : 0.0)
                .put("longitude", AuroraWidgetHelper.isFiniteNumber(longitude) ? longitude : 0.0)
                .put("location", locationValid)
                .put("values", AuroraWidgetHelper.mapToJson((Map) values))
                .put("enabled", enabled)
                .put("allowed", allowed);
    }
}
