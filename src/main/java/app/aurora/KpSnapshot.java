/*
 * Holds a cached Kp series and a cloud series, with their fetch times and failure flags, and
 * converts them to and from one JSON object. toJson writes each series as an array of [timestamp,
 * value] rows. fromJson reads them back, dropping rows with a timestamp of zero or less and cloud
 * values outside 0..100, and it skips a series entirely when it exceeds its size cap. Any parse
 * error yields an empty snapshot rather than a partial one.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KpSnapshot {
    /**
     * Raw list of KpEntry objects, which toJson iterates as KpEntry.
     */
    public ArrayList kpEntries = new ArrayList();
    public ParsedList cloudLayers;
    public long kpTimestamp;
    public long cloudsTimestamp;
    public boolean kpFailed;
    public boolean cloudsFailed;

    public KpSnapshot() {
    }

    public final String toJson() {
        try {
            JSONArray array = new JSONArray();
            JSONArray clouds = new JSONArray();
            Iterator<KpEntry> it = this.kpEntries.iterator();
            while (it.hasNext()) {
                KpEntry entry = it.next();
                // A null value is written as JSON null, so gaps in the series survive a round
                // trip.
                array.put(new JSONArray().put(entry.timestamp).put(entry.value == null ? JSONObject.NULL : entry.value));
            }
            // A null cloudLayers is written as an empty "clouds" array.
            if (this.cloudLayers != null) {
                Iterator it2 = ((List) this.cloudLayers.entries).iterator();
                while (it2.hasNext()) {
                    DataPoint entry2 = (DataPoint) it2.next();
                    clouds.put(new JSONArray().put(entry2.timestamp).put(entry2.value));
                }
            }
            return new JSONObject().put("kp", array).put("clouds", clouds).put("kpAt", this.kpTimestamp).put("cloudsAt", this.cloudsTimestamp).put("kpFailed", this.kpFailed).put("cloudsFailed", this.cloudsFailed).toString();
        } catch (Exception e) {
            // On any failure "{}" is returned, which fromJson reads back as an empty snapshot.
            return "{}";
        }
    }

    public static KpSnapshot fromJson(String json) {
        KpSnapshot snapshot = new KpSnapshot();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray kp = root.optJSONArray("kp");
            JSONArray clouds = root.optJSONArray("clouds");
            // A Kp array of more than 2000 rows is ignored whole, not truncated.
            if (kp != null && kp.length() <= 2000) {
                for (int i = 0; i < kp.length(); i++) {
                    JSONArray row = kp.getJSONArray(i);
                    long timestamp = row.getLong(0);
                    // A non-null cell goes through KpForecast.parseKpIndex whatever its JSON type.
                    Integer value = row.isNull(1) ? null : KpForecast.parseKpIndex(row.get(1));
                    if (timestamp > 0) {
                        snapshot.kpEntries.add(new KpEntry(timestamp, value, 1));
                    }
                }
            }
            ArrayList<DataPoint> layers = new ArrayList<>();
            // The cloud cap is 1000 rows, and a value must also lie between 0 and 100 to be kept.
            if (clouds != null && clouds.length() <= 1000) {
                for (int i2 = 0; i2 < clouds.length(); i2++) {
                    JSONArray row2 = clouds.getJSONArray(i2);
                    long timestamp2 = row2.getLong(0);
                    double value2 = row2.getDouble(1);
                    if (timestamp2 > 0 && value2 >= 0.0d && value2 <= 100.0d) {
                        layers.add(new DataPoint(value2, timestamp2));
                    }
                }
            }
            Collections.sort(layers, new SortComparator(4));
            // cloudLayers stays null when no cloud row survived.
            if (!layers.isEmpty()) {
                snapshot.cloudLayers = new ParsedList(0, layers);
            }
            // Negative times are clamped to 0, and missing keys give 0 or false.
            snapshot.kpTimestamp = Math.max(0L, root.optLong("kpAt"));
            snapshot.cloudsTimestamp = Math.max(0L, root.optLong("cloudsAt"));
            snapshot.kpFailed = root.optBoolean("kpFailed");
            snapshot.cloudsFailed = root.optBoolean("cloudsFailed");
            return snapshot;
        } catch (Exception e) {
            // Rows already read are discarded with the partial snapshot.
            return new KpSnapshot();
        }
    }
}
