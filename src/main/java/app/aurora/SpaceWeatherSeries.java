/*
 * Parses space-weather JSON into time-ordered sample lists and maps values to display colours.
 * parse first runs a character scan (checkJsonLimits), then reads either Kp objects or a
 * header-plus-rows table of speed and Bz. Each timestamp goes through parseTimestamp and each
 * value through parseValue, and rows that fail are skipped. Per-series TreeMaps keyed by epoch
 * milliseconds sort the samples and keep the last value for a repeated timestamp. toSamples turns
 * them into DataPoint lists, which the constructor wraps read-only.
 */
package app.aurora;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class SpaceWeatherSeries {
    public final List kpSamples;
    public final List speedSamples;
    public final List bzSamples;

    public SpaceWeatherSeries(ArrayList kpValues, ArrayList speedValues, ArrayList bzValues) {
        this.kpSamples = Collections.unmodifiableList(kpValues);
        this.speedSamples = Collections.unmodifiableList(speedValues);
        this.bzSamples = Collections.unmodifiableList(bzValues);
    }

    // Rejects bodies that are too large, nested too deeply or have too many top-level rows.
    public static void checkJsonLimits(String body) {
        if (body == null || body.length() > 1048576) {
            throw new IllegalArgumentException("Invalid body");
        }
        boolean escape = false;
        boolean inString = false;
        int depth = 0;
        int items = 0;
        // Brackets inside string literals are ignored, and a backslash skips the next character,
        // so an escaped quote does not end the string.
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (!inString) {
                if (c == '\"') {
                    inString = true;
                } else if (c == '[' || c == '{') {
                    depth++;
                    // Depth over 24 fails. Each container opened at depth 2 counts as an item, so
                    // a top-level array of 10,001 rows fails; for example, [[1],[2]] counts 2.
                    if (depth > 24 || (depth == 2 && (items = items + 1) > 10000)) {
                        throw new IllegalArgumentException("JSON limit");
                    }
                } else if (c == ']' || c == '}') {
                    depth--;
                }
            } else if (escape) {
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else if (c == '\"') {
                inString = false;
            }
        }
    }

    /**
     * Interpolates each of the low three bytes separately, with t clamped to 0..1. For example, a
     * channel going from 0 to 255 at t 0.5 gives round(127.5) = 128. The inputs' top byte is
     * ignored, and ORing -16777216 sets it to 255.
     */
    public static int blendColor(int from, int to, double t) {
        double k = Math.max(0.0d, Math.min(1.0d, t));
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int shift = i * 8;
            int fc = (from >> shift) & 255;
            int tc = (to >> shift) & 255;
            result |= ((int) Math.round((fc * (1.0d - k)) + (tc * k))) << shift;
        }
        return result | (-16777216);
    }

    public static SpaceWeatherSeries parse(String body, boolean bz) throws JSONException {
        checkJsonLimits(body);
        JSONArray arr = new JSONArray(body);
        TreeMap kps = new TreeMap();
        TreeMap speeds = new TreeMap();
        TreeMap bzs = new TreeMap();
        if (bz) {
            // Bz mode treats row 0 as the header of column names, so it needs the header plus at
            // least one row.
            if (arr.length() < 2) {
                throw new IllegalArgumentException("No solar rows");
            }
            JSONArray header = arr.getJSONArray(0);
            HashMap indices = new HashMap();
            for (int i = 0; i < header.length(); i++) {
                // Names are trimmed and lower-cased first, so "Speed " and "speed" collide and
                // count as a duplicate.
                if (indices.put(header.getString(i).trim().toLowerCase(Locale.US), Integer.valueOf(i)) != null) {
                    throw new IllegalArgumentException("Duplicate column");
                }
            }
            for (String name : new String[]{"time_tag", "speed", "bz"}) {
                if (!indices.containsKey(name)) {
                    throw new IllegalArgumentException("Missing column");
                }
            }
            // A bad timestamp skips the row. A bad speed or Bz loses only that value, because
            // speed is stored in its own try before Bz is read.
            for (int r = 1; r < arr.length(); r++) {
                try {
                    JSONArray row = arr.getJSONArray(r);
                    long time = parseTimestamp(row.getString(((Integer) indices.get("time_tag")).intValue()));
                    try {
                        speeds.put(time, parseValue(2, row.get(((Integer) indices.get("speed")).intValue())));
                    } catch (Exception e) {
                    }
                    bzs.put(time, parseValue(3, row.get(((Integer) indices.get("bz")).intValue())));
                } catch (Exception e2) {
                }
            }
        } else {
            // Kp mode reads every element, including the first, as an object with time_tag and
            // estimated_kp.
            for (int r2 = 0; r2 < arr.length(); r2++) {
                try {
                    JSONObject row2 = arr.getJSONObject(r2);
                    kps.put(parseTimestamp(row2.getString("time_tag")), parseValue(1, row2.get("estimated_kp")));
                } catch (Exception e3) {
                }
            }
        }
        // One non-empty series is enough, so Kp mode returns empty speed and Bz lists, and Bz mode
        // returns an empty Kp list.
        if (!kps.isEmpty() || !speeds.isEmpty() || !bzs.isEmpty()) {
            return new SpaceWeatherSeries(toSamples(kps), toSamples(speeds), toSamples(bzs));
        }
        throw new IllegalArgumentException("No valid measurements");
    }

    public static ArrayList toSamples(TreeMap map) {
        ArrayList samples = new ArrayList();
        // Entries come out in ascending time order; DataPoint takes the value first, then the
        // time.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            samples.add(new DataPoint(((Double) entry.getValue()).doubleValue(), ((Long) entry.getKey()).longValue()));
        }
        return samples;
    }

    public static long parseTimestamp(String text) {
        Matcher match = TIMESTAMP_PATTERN.matcher(text);
        if (!match.matches()) {
            throw new IllegalArgumentException("Invalid timestamp");
        }
        // Fraction digits are padded or cut to milliseconds: .5 gives 500, .123456 gives 123, and
        // no fraction gives 000.
        String ms = match.group(3) != null ? (match.group(3) + "000").substring(0, 3) : "000";
        String when = new StringBuilder().append(match.group(1)).append(" ").append(match.group(2)).append(".").append(ms).toString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Non-lenient parsing makes out-of-range fields such as month 13 fail, and the position
        // check below rejects trailing text.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(when, pos);
        if (date == null || pos.getIndex() != when.length()) {
            throw new IllegalArgumentException("Invalid date");
        }
        long offset = 0;
        String zone = match.group(4);
        // Z or no zone means UTC. Otherwise the colon is optional and the offset is subtracted:
        // +05:30 gives (5*60+30)*60000 = 19,800,000 ms earlier.
        if (zone != null && !zone.equals("Z")) {
            String raw = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(raw.substring(0, 2));
            int minutes = Integer.parseInt(raw.substring(2));
            if (hours > 23 || minutes > 59) {
                throw new IllegalArgumentException("Invalid timezone");
            }
            offset = (((hours * 60) + minutes) * 60000) * (zone.startsWith("-") ? -1 : 1);
        }
        return date.getTime() - offset;
    }

    /**
     * Kind 1 allows 0 to 9, kind 2 needs a value above 0 and at most 10000, and kind 3 needs a
     * magnitude of at most 10000; other kinds get no range check. NaN, infinity, -999.9 and
     * -9999.9 are rejected for every kind. A non-numeric string throws NumberFormatException.
     */
    public static double parseValue(int kind, Object raw) {
        if (raw == null || raw == JSONObject.NULL) {
            throw new IllegalArgumentException("Missing value");
        }
        double value = Double.parseDouble(raw.toString().trim());
        if (Double.isNaN(value) || Double.isInfinite(value) || value == -999.9d || value == -9999.9d) {
            throw new IllegalArgumentException("Invalid value");
        }
        if ((kind == 1 && (value < 0.0d || value > 9.0d)) || ((kind == 2 && (value <= 0.0d || value > 10000.0d)) || (kind == 3 && Math.abs(value) > 10000.0d))) {
            throw new IllegalArgumentException("Invalid range");
        }
        return value;
    }

    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})?$");

    /**
     * Kind 1 uses fixed steps at 4 and 5. Kind 2 blends through four colours in 100-unit bands
     * starting at 400, so 450 sits halfway between the first two, and 700 or more gives the last.
     * Every other kind grades by sign, with a further step at -5.
     */
    public static int colorFor(int kind, double value) {
        if (kind == 1) {
            if (value < 4.0d) {
                return -16711936;
            }
            if (value < 5.0d) {
                return -256;
            }
            return -65536;
        } else if (kind == 2) {
            if (value <= 400.0d) {
                return -16711936;
            }
            if (value < 500.0d) {
                return blendColor(-16711936, -256, (value - 400.0d) / 100.0d);
            }
            if (value < 600.0d) {
                return blendColor(-256, -26624, (value - 500.0d) / 100.0d);
            }
            return blendColor(-26624, -65536, (value - 600.0d) / 100.0d);
        } else if (value >= 0.0d) {
            return -16711936;
        } else {
            if (value >= -5.0d) {
                return -256;
            }
            return -65536;
        }
    }
}
