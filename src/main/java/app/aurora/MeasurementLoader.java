/*
 * Turns a fetched solar wind feed into a ParamsPair of the sample closest to timeMillis and the
 * latest sample. lookup branches on kind: kind 0 reads one JSON table and checks its shape before
 * picking samples, and any other kind reads two text feeds and looks back by a delay derived from
 * the latest speed. Both paths get their text from the HttpClient held in source.delegate. Any
 * failure, checked ones included, leaves lookup unwrapped through sneakyThrow.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.dispatch.HttpClient;
import app.prefs.MultiRoleHolder;

/**
 * Loads solar wind measurements: the latest sample and the sample closest to
 * {@code timeMillis}. Kind 0 reads DSCOVR JSON, any other kind reads ACE text.
 */
public final class MeasurementLoader implements ValueSource {

    /**
     * Target time in milliseconds used to pick the closest sample.
     */
    public final long timeMillis;
    public final MultiRoleHolder source;
    /**
     * Selects the parse path: 0 is the JSON table and any other value is the text pair.
     */
    public final int kind;

    public MeasurementLoader(MultiRoleHolder source, long timeMillis, int kind) {
        this.kind = kind;
        this.source = source;
        this.timeMillis = timeMillis;
    }

    @Override
    public final Object lookup(String url) {
        try {
            switch (kind) {

                case 0:
                    String json = ((HttpClient) source.delegate).fetch(url);
                    // Responses over 1,048,576 characters are rejected before any parsing.
                    if (json.length() > 1048576) throw new IllegalArgumentException("Invalid response");
                    // pre-scan nesting depth and row count before handing the text to the JSON parser
                    int h = 0, i = 0; boolean q = false, escaped = false; int n = 0;
                    // Tracks whether the scan is inside a string, and whether the last character
                    // was an escaping backslash, so brackets in quoted text are not counted. Depth
                    // over 32 is rejected, and each array or object opened at depth 2 counts as
                    // one row, with more than 4096 rejected; for example, [["a"],[1]] counts 2
                    // rows.
                    while (i < json.length()) {
                        char x = json.charAt(i);
                        if (q) { if (escaped) escaped = false; else if (x == '\\') escaped = true; else if (x == '"') q = false; }
                        else if (x == '"') q = true;
                        else if (x == '[' || x == '{') { if (++h > 32) throw new IllegalArgumentException("JSON too deep"); if (h == 2 && ++n > 4096) throw new IllegalArgumentException("Too many JSON rows"); }
                        else if (x == ']' || x == '}') --h;
                        i++;
                    }
                    // Row 0 is the header, so a table needs at least two entries to hold any data.
                    JSONArray table = new JSONArray(json);
                    if (table.length() < 2)
                        throw new IllegalArgumentException("No measurements");
                    JSONArray header = table.getJSONArray(0);
                    HashMap<String, Integer> columns = new HashMap<>();
                    // Column names are trimmed and lowercased with Locale.US, so " Speed" and
                    // "speed" map to one key and count as a duplicate.
                    for (int e = 0; e < header.length(); e++) if (columns.put(header.getString(e).trim().toLowerCase(Locale.US), e) != null) throw new IllegalArgumentException("Duplicate column");
                    // All six columns must be present, but their order is free.
                    for (String column : new String[]{"speed", "density", "bz", "bt", "time_tag", "propagated_time_tag"}) if (!columns.containsKey(column)) throw new IllegalArgumentException("Missing column");
                    ArrayList<WindSampleParams> samples = new ArrayList<>();
                    for (int e = 1; e < table.length(); e++) {
                        try {
                            JSONArray r = table.getJSONArray(e);
                            long tt = SpaceWeatherSeries.parseTimestamp(r.getString(columns.get("time_tag"))),
                                    pt = SpaceWeatherSeries.parseTimestamp(r.getString(columns.get("propagated_time_tag")));
                            // Rows that fail to parse are skipped silently, and a row is kept only
                            // when its propagated time is not earlier than its time tag.
                            if (pt >= tt) samples.add(new WindSampleParams(
                                    AppUtils.readDouble(r, columns.get("speed")), AppUtils.readDouble(r, columns.get("density")),
                                    AppUtils.readDouble(r, columns.get("bz")), AppUtils.readDouble(r, columns.get("bt")), tt, pt));
                        } catch (Exception skipped) {}
                    }
                    // Fails when every data row was dropped.
                    if (samples.isEmpty())
                        throw new IllegalArgumentException("No valid measurements");
                    // The latest sample is the maximum under SortComparator(3).
                    WindSampleParams latest = (WindSampleParams) Collections.max(samples, new SortComparator(3));
                    WindSampleParams closest = samples.get(0);
                    // Picks the smallest absolute gap between endTime and timeMillis; on equal
                    // gaps the one with the larger startTime wins.
                    for (WindSampleParams c : samples)
                        if (AppUtils.absoluteDifference(c.endTime,timeMillis) < AppUtils.absoluteDifference(closest.endTime,timeMillis) ||
                                (AppUtils.absoluteDifference(c.endTime,timeMillis) == AppUtils.absoluteDifference(closest.endTime,timeMillis) && c.startTime > closest.startTime)) closest = c;
                    return new ParamsPair(closest, latest, "DSCOVR");

                default: {
                    // The magnetometer address depends on whether the given URL equals one fixed
                    // plasma address; any other URL gets the fallback magnetometer address.
                    String sUrl = url, mUrl = sUrl.equals("https://services.swpc.noaa.gov/text/ace-swepam.txt") ? "https://services.swpc.noaa.gov/text/ace-magnetometer.txt" : "https://api.solarwind.example/ace-magnetometer.txt";
                    HttpClient client = (HttpClient) source.delegate;
                    String swepam = client.fetch(sUrl), m = client.fetch(mUrl);
                    ArrayList<TimedCoordinate2> ps = AppUtils.parseAceData(swepam, false), pm = AppUtils.parseAceData(m, true);
                    // Collections.max throws on an empty list, so a feed that parses to nothing
                    // fails here.
                    TimedCoordinate2 ls = (TimedCoordinate2) Collections.max(ps, new SortComparator(2)), lm = (TimedCoordinate2) Collections.max(pm, new SortComparator(2));
                    // speedToDelay takes the latest speed and returns minutes, which are scaled to
                    // milliseconds; for example, a result of 45 gives 2,700,000 ms, and the lookup
                    // time moves back by that much.
                    long delayMs = AppUtils.speedToDelay(ls.latitude) * 60_000L, lookupTime = timeMillis - delayMs;
                    TimedCoordinate2 ms = AppUtils.nearestMeasurement(ps, lookupTime), mm = AppUtils.nearestMeasurement(pm, lookupTime);
                    // Fields map to the JSON path's argument order: plasma latitude and longitude
                    // fill the speed and density slots, magnetometer ones fill bz and bt, and the
                    // propagated time is 0.
                    return new ParamsPair(new WindSampleParams(ms.latitude, ms.longitude, mm.latitude, mm.longitude, ms.timestamp, 0L), new WindSampleParams(ls.latitude, ls.longitude, lm.latitude, lm.longitude, ls.timestamp, 0L), "ACE");
                }
            }
        } catch (Throwable thrown) {
            // Whatever was thrown, including the checked JSONException, reaches the caller as the
            // same object.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions (e.g. from the JSON parser) unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
