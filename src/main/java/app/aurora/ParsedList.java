/*
 * Holds an immutable list and builds it from JSON in two ways. One parser reads a cloud-cover
 * forecast into time-ordered data points. The other reads a validated version history into
 * releases of titled item groups. It also acts as a task Continuation that collects the results of
 * the tasks it lists, and it provides a helper that finds 03:00 on the following day.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class ParsedList implements Continuation {
    public final List entries;

    public ParsedList(List entries) {
        this.entries = entries;
    }

    /**
     * The result is 03:00 of the calendar day after timestamp, in timeZone. For example, 22:30 on
     * day D and 00:10 on day D both give 03:00 on D+1. The fields 5, 11, 12, 13 and 14 are
     * Calendar.DATE, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
     */
    public static long nextDayAt3am(long timestamp, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        Calendar next = Calendar.getInstance(timeZone);
        next.setTimeInMillis(timestamp);
        next.add(5, 1);
        next.set(11, 0);
        next.set(12, 0);
        next.set(13, 0);
        next.set(14, 0);
        calendar.setTimeInMillis(next.getTimeInMillis());
        calendar.set(11, 3);
        return calendar.getTimeInMillis();
    }

    public static ParsedList parseCloudForecast(String json) throws JSONException {
        // Null input, and bodies over 1,048,576 characters, are rejected before any parsing.
        if (json == null || json.length() > 1_048_576) {
            throw new IllegalArgumentException("Invalid forecast body");
        }
        // Rejects overly nested JSON before it reaches the parser.
        boolean inString = false;
        boolean escaped = false;
        int nesting = 0;
        // Brackets inside quoted strings are skipped, and a backslash skips the next character.
        // For example, {"a":[1]} reaches depth 2, and the 33rd unclosed opening bracket throws.
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '\"') {
                    inString = false;
                }
            } else if (c != '\"') {
                if (c != '{' && c != '[') {
                    if (c == '}' || c == ']') {
                        nesting--;
                    }
                } else if (++nesting > 32) {
                    throw new IllegalArgumentException("Forecast nesting too deep");
                }
            } else {
                inString = true;
            }
        }
        JSONArray timeseries = new JSONObject(json).getJSONObject("properties").getJSONArray("timeseries");
        // More than 1000 records is rejected outright rather than truncated.
        if (timeseries.length() > 1000) {
            throw new IllegalArgumentException("Too many forecast records");
        }
        TreeMap cloudCover = new TreeMap();
        for (int i = 0; i < timeseries.length(); i++) {
            // A malformed record is skipped on its own, so one bad entry does not fail the whole
            // forecast.
            try {
                JSONObject record = timeseries.getJSONObject(i);
                long timestamp = SpaceWeatherSeries.parseTimestamp(record.getString("time"));
                JSONObject details = record.getJSONObject("data").getJSONObject("instant").getJSONObject("details");
                if (!details.isNull("cloud_area_fraction")) {
                    double fraction = details.getDouble("cloud_area_fraction");
                    // Only finite percentages from 0 to 100 are kept. A repeated timestamp
                    // overwrites the earlier value, and the TreeMap keeps entries in ascending
                    // time order.
                    if (!Double.isNaN(fraction) && !Double.isInfinite(fraction) && fraction >= 0.0d && fraction <= 100.0d) {
                        cloudCover.put(timestamp, fraction);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // If no record passes the checks, the forecast is rejected rather than returned empty.
        if (cloudCover.isEmpty()) {
            throw new IllegalArgumentException("No cloud forecast");
        }
        ArrayList points = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) cloudCover.entrySet()) {
            long time = ((Long) entry.getKey()).longValue();
            double value = ((Double) entry.getValue()).doubleValue();
            points.add(new DataPoint(value, time));
        }
        // Kind 0 copies the points list into an unmodifiable list.
        return new ParsedList(0, points);
    }

    public static ParsedList parseVersionHistory(String json, String languageCode) throws JSONException {
        // Bodies over 524,288 characters are rejected, and only schema_version 1 is accepted.
        if (json.length() > 524_288) {
            throw new IllegalArgumentException("Invalid version history size");
        }
        JSONObject root = new JSONObject(json);
        if (root.getInt("schema_version") != 1) {
            throw new IllegalArgumentException("Unknown version history schema");
        }
        JSONArray releases = root.getJSONArray("releases");
        // There must be 1 to 100 releases. Each release must have at least one group, and each
        // group at least one item.
        if (releases.length() == 0 || releases.length() > 100) {
            throw new IllegalArgumentException("Invalid release count");
        }
        ArrayList releaseList = new ArrayList();
        HashSet seenVersions = new HashSet();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            String version = release.getString("version");
            if (!version.matches("[0-9]+(?:\\.[0-9]+){1,2}") || !seenVersions.add(version)) {
                throw new IllegalArgumentException("Invalid version");
            }
            JSONArray groups = release.getJSONArray("groups");
            ArrayList groupList = new ArrayList();
            for (int j = 0; j < groups.length(); j++) {
                JSONObject group = groups.getJSONObject(j);
                ArrayList items = new ArrayList();
                JSONArray itemArray = group.getJSONArray("items");
                for (int k = 0; k < itemArray.length(); k++) {
                    items.add(localizedText(itemArray.get(k), languageCode));
                }
                if (items.isEmpty()) {
                    throw new IllegalArgumentException("Empty improvement group");
                }
                // The icon defaults to "sparkle" when absent, and compact defaults to false.
                groupList.add(new ItemGroup(localizedText(group.get("title"), languageCode), group.optString("icon", "sparkle"), items));
            }
            if (groupList.isEmpty()) {
                throw new IllegalArgumentException("Empty release");
            }
            releaseList.add(new OptionGroup(version, groupList, release.optBoolean("compact", false)));
        }
        // Kind 1 wraps releaseList without copying it.
        return new ParsedList(1, releaseList);
    }

    /**
     * A plain string is used as is. Otherwise the object's entry for languageCode is used, falling
     * back to "en". Because the fallback argument is evaluated first, a missing "en" throws even
     * when the language entry exists.
     */
    public static String localizedText(Object value, String languageCode) throws JSONException {
        String text;
        if (value instanceof String) {
            text = (String) value;
        } else {
            JSONObject translations = (JSONObject) value;
            text = translations.optString(languageCode, translations.getString("en"));
        }
        // Blank text, or text longer than 10000 characters, fails the whole history parse.
        if (text.trim().isEmpty() || text.length() > 10000) {
            throw new IllegalArgumentException("Empty version history text");
        }
        return text;
    }

    @Override
    public Object then(Task task) {
        ArrayList results = new ArrayList();
        for (Object entry : this.entries) {
            results.add(((Task) entry).getResult());
        }
        return results;
    }

    // Kind 1 wraps the given list directly; other kinds wrap a copy of it.
    public ParsedList(int kind, ArrayList list) {
        switch (kind) {
            case 1:
                entries = Collections.unmodifiableList(list);
                return;
            default:
                entries = Collections.unmodifiableList(new ArrayList<>(list));
                return;
        }
    }
}
