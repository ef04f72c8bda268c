/*
 * Turns a JSON document whose data array holds time_utc/kp records into a sorted, de-duplicated
 * list of KpEntry start times with rounded Kp values, then lays those entries onto calendar days
 * as TimeRange slots. parse validates size and each row, skipping rows without a readable
 * timestamp. splitIntoDays produces three day lists in which gaps are filled with untagged ranges.
 * hasKpValue checks that result for any range with a non-null tag.
 */
package app.aurora;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Parses and splits the Kp forecast JSON into 3-hour intervals.
public final class KpForecast {

    /**
     * Group 1 is the date, group 2 the time, optional group 3 the fraction (1 to 9 digits), group
     * 4 the zone as Z or a signed hhmm / hh:mm offset.
     */
    public static final Pattern timestampPattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})[Tt](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?([Zz]|[+-]\\d{2}:?\\d{2})$");

    /**
     * False for an empty list or when every range is a gap filler with a null tag.
     */
    public static boolean hasKpValue(List<ImmutableListHolder> periods) {
        for (ImmutableListHolder period : periods) {
            for (TimeRange interval : (List<TimeRange>) period.items) {
                if (interval.tag != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Integer parseKpIndex(Object raw) {
        // Only numbers and strings are accepted; null, JSONObject.NULL, booleans and nested
        // objects yield null.
        if (!(raw instanceof Number) && !(raw instanceof String)) return null;
        String str = raw.toString().trim();
        // Plain decimal with optional sign and exponent only, which rejects hex, NaN, Infinity and
        // suffixes such as d or f that Double.parseDouble would accept.
        if (!str.matches("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?")) return null;

        try {
            double value = Double.parseDouble(str);
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0d || value > 9.0d) {
                return null;
            }
            // Rounds half up: 4.5 becomes 5 and 4.49 becomes 4; the range check keeps the result
            // within 0..9, and -0 becomes 0.
            return (int) Math.floor(value + 0.5d);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static Long parseTimestamp(Object raw) {
        if (!(raw instanceof String)) return null;
        String str = ((String) raw).trim();
        Matcher matcher = timestampPattern.matcher(str);
        if (!matcher.matches()) return null;

        // Pads or truncates the fraction to milliseconds: "5" becomes "500", "123456" becomes
        // "123".
        String fraction = matcher.group(3) != null ? (matcher.group(3) + "000").substring(0, 3) : "000";
        String zone = matcher.group(4);
        // SimpleDateFormat's Z pattern expects a signed hhmm offset, so Z maps to +0000 and +02:00
        // becomes +0200.
        String offset = zone.equalsIgnoreCase("Z") ? "+0000" : zone.replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as 2024-02-30 instead of rolling
        // them over.
        format.setLenient(false);

        String normalized = matcher.group(1) + "T" + matcher.group(2) + "." + fraction + offset;
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(normalized, position);
        // Requiring the whole normalized string to be consumed rejects partial parses.
        if (parsed == null || position.getIndex() != normalized.length()) return null;
        return parsed.getTime();
    }

    public static KpForecast parse(String json) {
        try {
            // Null input or more than 1048576 characters is rejected before any JSON parsing.
            if (json == null || json.length() > 1048576) throw new IllegalArgumentException("Invalid Kp forecast");
            SpaceWeatherSeries.checkJsonLimits(json);

            JSONObject root = new JSONObject(json);
            JSONArray rows = root.getJSONArray("data");
            // More than 2000 rows fails the whole parse rather than truncating.
            if (rows.length() > 2000) throw new IllegalArgumentException("Too many Kp records");

            // Keyed by start time in ms, so entries come out ascending with one per timestamp;
            // splitIntoDays depends on that order.
            TreeMap<Long, KpEntry> intervals = new TreeMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject object = rows.optJSONObject(i);
                if (object == null) continue;

                Long timestamp = parseTimestamp(object.opt("time_utc"));
                if (timestamp == null) continue;

                Integer index = parseKpIndex(object.opt("kp"));
                Integer text = parseKpIndex(object.opt("kp_text"));
                // Quality is 2 when kp parses, 1 when only kp_text does, and 0 when neither does;
                // a quality-0 entry is still kept, with a null value.
                int quality = index != null ? 2 : text != null ? 1 : 0;
                KpEntry interval = new KpEntry(timestamp, index != null ? index : text, quality);
                KpEntry existing = intervals.get(timestamp);
                // For a duplicate timestamp the earlier row wins unless a later one has strictly
                // higher quality: a kp_text-only row is replaced by a later kp row, but of two kp
                // rows the first stays.
                if (existing == null || quality > existing.level) intervals.put(timestamp, interval);
            }

            // An empty data array, or one whose rows were all skipped, fails; entries with null
            // values still count as present.
            if (intervals.isEmpty()) throw new IllegalArgumentException("No dated Kp intervals");
            // Optional: null when generated_at is missing or malformed.
            Long generatedAt = parseTimestamp(root.opt("generated_at"));
            return new KpForecast(generatedAt, new ArrayList<>(intervals.values()));
        } catch (Throwable failure) {
            // Every failure, including a JSONException from a missing data array, leaves with its
            // own type via sneakyThrow; the throw statement only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(failure);
        }
    }

    public final Long generatedAt;
    public final List<KpEntry> intervals;

    public KpForecast(Long generatedAt, ArrayList<KpEntry> intervals) {
        this.generatedAt = generatedAt;
        this.intervals = Collections.unmodifiableList(intervals);
    }

    // Returns exactly 3 calendar-day periods, each split into 3-hour intervals.
    public final List<ImmutableListHolder> splitIntoDays(long nowMs, TimeZone zone) {
        // Truncates nowMs to midnight in the given zone, which is the start of the first day.
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(nowMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        List<ImmutableListHolder> result = new ArrayList<>();
        // Three consecutive days; Calendar.add works in calendar days, so a day spanning a DST
        // change is 23 or 25 hours long.
        for (int day = 0; day < 3; day++) {
            long dayStart = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, 1);
            long dayEnd = calendar.getTimeInMillis();

            ArrayList<TimeRange> periods = new ArrayList<>();
            long cursor = dayStart;
            for (KpEntry interval : intervals) {
                long start = interval.timestamp;
                // Each entry covers 3 hours (10800000 ms) from its start.
                long end = start + 10800000L;
                // Entries that miss this day are skipped; one straddling midnight is clipped into
                // both days.
                if (start >= dayEnd || end <= dayStart) continue;

                long segmentStart = Math.max(dayStart, start);
                long segmentEnd = Math.min(dayEnd, end);
                // Fills null slots in 3-hour steps from the cursor up to the entry; with a day
                // starting at 00:00 and an entry at 04:30, this adds 00:00-03:00 and 03:00-04:30
                // before the entry.
                while (cursor < segmentStart) {
                    periods.add(new TimeRange(cursor, Math.min(cursor + 10800000L, segmentStart), null));
                    cursor += 10800000L;
                }
                periods.add(new TimeRange(segmentStart, segmentEnd, interval.value));
                // Math.max keeps the cursor from moving backwards.
                cursor = Math.max(cursor, segmentEnd);
            }
            // Trailing slots run to dayEnd, and the last is shortened when needed: a 23-hour day
            // ends with a 2-hour slot.
            while (cursor < dayEnd) {
                periods.add(new TimeRange(cursor, Math.min(cursor + 10800000L, dayEnd), null));
                cursor += 10800000L;
            }
            result.add(new ImmutableListHolder(periods));
        }
        return Collections.unmodifiableList(result);
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
