/*
 * Orders preference keys oldest first by a timestamp inside each key's stored JSON: sortKey 0 uses
 * a KpSnapshot's cloudsTimestamp, other keys a ForecastData's probabilityAt. Both entries are
 * reparsed on every comparison.
 */
package app.aurora;

import android.content.SharedPreferences;

import java.util.Comparator;

public final class SavedEntryComparator implements Comparator {
    public final int sortKey;
    public final SharedPreferences prefs;

    public SavedEntryComparator(SharedPreferences sharedPreferences, int sortKey) {
        this.sortKey = sortKey;
        this.prefs = sharedPreferences;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.sortKey) {
            case 0:
                return Long.compare(KpSnapshot.fromJson(this.prefs.getString((String) first, "{}")).cloudsTimestamp, KpSnapshot.fromJson(this.prefs.getString((String) second, "{}")).cloudsTimestamp);
            default:
                // A missing key reads as "{}", which parses to probabilityAt 0 and sorts first.
                return Long.compare(ForecastData.parseForecast(this.prefs.getString((String) first, "{}")).probabilityAt, ForecastData.parseForecast(this.prefs.getString((String) second, "{}")).probabilityAt);
        }
    }
}
