/*
 * Parses overlay metadata JSON into a validated base overlay URL plus a time-sorted, thinned list
 * of animation frames, and separately coordinates one shared hourly forecast fetch. parse checks
 * size, timestamp, dimensions and every URL through normalizeOverlayUrl. It then merges the main
 * overlay into the frames by time, keeps a 12-hour window and drops every other frame.
 * nearestIndex later picks the frame closest to a target time. load guards the reused fields with
 * the instance lock, so concurrent callers join one FutureTask rather than each starting a fetch,
 * and a stored result is reused for up to five minutes.
 */
package app.aurora;

import client.OverlayClient;
import tasks.DispatchCallable;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As well as holding parsed overlay metadata, load reuses overlayUrl as the cached
 * ForecastResult, frames as the in-flight FutureTask and fetchedAt as the time that chart
 * was stored.
 */
public final class ForecastOverlay {
    /**
     * Built once in the static block through the two-client constructor, so its frames list and
     * overlayUrl start out null until load fills them.
     */
    public static final ForecastOverlay DEFAULT;
    /**
     * Holds the metadata's timestamp string for parsed overlays, or the first client for instances
     * made by the two-client constructor.
     */
    public final Object timestamp;
    public Object overlayUrl;
    public Object frames;
    public long fetchedAt;

    static {
        OverlayClient overlayClient = new OverlayClient(12);
        OverlayClient overlayClient2 = new OverlayClient(13);
        DEFAULT = new ForecastOverlay(overlayClient, overlayClient2);
    }

    public ForecastOverlay(OverlayClient overlayClient, OverlayClient overlayClient2) {
        this.timestamp = overlayClient;
    }

    public ForecastOverlay(String str, String str2, ArrayList arrayList, long j) {
        this.timestamp = str;
        this.overlayUrl = str2;
        this.frames = Collections.unmodifiableList(arrayList);
        this.fetchedAt = j;
    }

    /**
     * Rewrites one fixed host prefix to the console host and resolves the result against the API
     * base, so a relative path replaces the base's last path segment. Only an absolute https
     * result with a host and no user info is returned. Blank input throws
     * IllegalArgumentException, null throws from trim, and a malformed URI throws
     * URISyntaxException.
     */
    public static String normalizeOverlayUrl(String str) throws URISyntaxException {
        if (str.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty overlay URL");
        }
        URI resolve = new URI("https://console.service.example/overlay-api/latest.php").resolve(str.replace("https://service.example/overlay-api/", "https://console.service.example/overlay-api/"));
        if ("https".equals(resolve.getScheme()) && resolve.getHost() != null && resolve.getUserInfo() == null) {
            return resolve.toString();
        }
        throw new IllegalArgumentException("Invalid overlay URL");
    }

    /**
     * Linear scan for the element with the smallest absolute time distance; the strict comparison
     * keeps the earlier index on ties. For frame times 1000, 2000 and 3000 and a target of 2500,
     * the distances are 1500, 500 and 500, so the result is 1. An empty list gives -1, and every
     * element must be a LabeledValue.
     */
    public static int nearestIndex(List list, long j) {
        if (list.isEmpty()) {
            return -1;
        }
        int i = 0;
        for (int i2 = 1; i2 < list.size(); i2++) {
            if (Math.abs(((LabeledValue) list.get(i2)).timestamp - j) < Math.abs(((LabeledValue) list.get(i)).timestamp - j)) {
                i = i2;
            }
        }
        return i;
    }

    public static ForecastOverlay parse(String str) throws URISyntaxException, JSONException {
        Date date;
        // Input longer than 65536 characters is rejected before any JSON parsing.
        if (str.length() <= 65536) {
            JSONObject jSONObject = new JSONObject(str);
            String string = jSONObject.getString("timestamp");
            // The timestamp must be 1 to 80 letters, digits, underscores or hyphens; getString
            // throws JSONException if it is absent.
            if (string.matches("[A-Za-z0-9_-]{1,80}")) {
                // Missing dimensions default to 2048, so only explicit values other than 2048
                // fail.
                if (jSONObject.optInt("overlayWidth", 2048) == 2048 && jSONObject.optInt("overlayHeight", 2048) == 2048) {
                    String optString = jSONObject.optString("overlayURL", "");
                    // An absent or empty overlayURL falls back to overlayPath, which is then
                    // required.
                    if (optString.isEmpty()) {
                        optString = jSONObject.getString("overlayPath");
                    }
                    String normalizeOverlayUrl = normalizeOverlayUrl(optString);
                    // Only timestamps of eight digits, T, four digits and Z get a time, parsed
                    // strictly in UTC; any other valid timestamp is kept as an identifier but adds
                    // no frame.
                    if (string.matches("\\d{8}T\\d{4}Z")) {
                        Locale locale2 = Locale.US;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'", locale2);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        simpleDateFormat.setLenient(false);
                        ParsePosition parsePosition = new ParsePosition(0);
                        Date parse = simpleDateFormat.parse(string, parsePosition);
                        if (parsePosition.getIndex() != string.length()) {
                            parse = null;
                        }
                        date = parse;
                    } else {
                        date = null;
                    }
                    // Keyed by milliseconds, so frames come out in ascending time, and a later
                    // entry with the same time replaces an earlier one.
                    TreeMap treeMap = new TreeMap();
                    JSONObject optJSONObject = jSONObject.optJSONObject("animation");
                    JSONArray optJSONArray = optJSONObject != null ? optJSONObject.optJSONArray("frames") : null;
                    if (optJSONArray != null) {
                        // More than 1000 frames fails the whole parse, while a single malformed
                        // frame is only skipped by the catch below.
                        if (optJSONArray.length() <= 1000) {
                            for (int i = 0; i < optJSONArray.length(); i++) {
                                try {
                                    JSONObject jSONObject2 = optJSONArray.getJSONObject(i);
                                    double d = jSONObject2.getDouble("timestamp");
                                    // Accepts only finite, positive, whole-second values up to the
                                    // fixed bound; fractional seconds skip the frame.
                                    if (!Double.isNaN(d) && !Double.isInfinite(d) && d > 0.0d) {
                                        if (d <= 4.1024448E9d) {
                                            if (d == Math.floor(d)) {
                                                long j = ((long) d) * 1000;
                                                String normalizeOverlayUrl2 = normalizeOverlayUrl(jSONObject2.getString("url"));
                                                Long valueOf = Long.valueOf(j);
                                                Locale locale3 = Locale.US;
                                                StringBuilder sb = new StringBuilder();
                                                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'", locale3);
                                                simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                sb.append(simpleDateFormat2.format(new Date(j)));
                                                // The label carries a suffix of the milliseconds
                                                // past the minute. A frame at 90 seconds gives j =
                                                // 90000 and a suffix of "_30000".
                                                sb.append(j % 60000 == 0 ? "" : "_" + (j % 60000));
                                                treeMap.put(valueOf, new LabeledValue(normalizeOverlayUrl2, sb.toString(), j));
                                            }
                                        }
                                    }
                                } catch (Exception unused) {
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Too many frames");
                        }
                    }
                    // Reference time: the parsed main timestamp, else the newest frame, else 0
                    // when there are no frames.
                    long time = date != null ? date.getTime() : treeMap.isEmpty() ? 0L : ((Long) treeMap.lastKey()).longValue();
                    if (date != null) {
                        // The main overlay joins the frames at its own time and replaces any frame
                        // already stored there.
                        treeMap.put(Long.valueOf(time), new LabeledValue(normalizeOverlayUrl, string, time));
                    }
                    // Keep only frames from the 12 hours up to the newest one
                    Iterator it = treeMap.keySet().iterator();
                    while (it.hasNext()) {
                        long longValue = ((Long) it.next()).longValue();
                        // Removing through the iterator avoids ConcurrentModificationException.
                        // Frames newer than the reference time are dropped too.
                        if (longValue < time - 43200000 || longValue > time) {
                            it.remove();
                        }
                    }
                    try {
                        // After the window filter, generatedAt replaces the time stored as
                        // fetchedAt. Digits beyond milliseconds are cut first, so ".123456Z"
                        // becomes ".123Z". On any failure the reference time is kept.
                        time = SpaceWeatherSeries.parseTimestamp(jSONObject.getString("generatedAt").replaceAll("\\.([0-9]{3})[0-9]+Z$", ".$1Z"));
                    } catch (Exception unused2) {
                    }
                    // Take every second frame and always the newest one
                    ArrayList arrayList = new ArrayList(treeMap.values());
                    ArrayList arrayList2 = new ArrayList();
                    for (int i2 = 0; i2 < arrayList.size(); i2 += 2) {
                        arrayList2.add((LabeledValue) arrayList.get(i2));
                    }
                    if (!arrayList.isEmpty()) {
                        // Even indices are already taken, so the last frame is added only when its
                        // index is odd. Four frames give 0, 2 and 3, and five frames give 0, 2 and
                        // 4.
                        if ((arrayList.size() - 1) % 2 != 0) {
                            arrayList2.add((LabeledValue) arrayList.get(arrayList.size() - 1));
                        }
                    }
                    return new ForecastOverlay(string, normalizeOverlayUrl, arrayList2, time);
                }
                throw new IllegalArgumentException("Invalid overlay dimensions");
            }
            throw new IllegalArgumentException("Invalid timestamp");
        }
        throw new IllegalArgumentException("Metadata too large");
    }

    // Latitude in degrees to the Web Mercator y position, 0 at the top and 1 at the bottom.
    public static double mercatorY(double d) {
        // Clamping to ±85.05112878 degrees keeps y within 0 to 1, and the constant added is pi/4.
        // Latitude 0 gives tan(pi/4) = 1, a log of 0 and y = 0.5.
        return Math.max(0.0d, Math.min(1.0d, (1.0d - (Math.log(Math.tan((Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, d))) / 2.0d) + 0.7853981633974483d)) / 3.141592653589793d)) / 2.0d));
    }

    /**
     * Passing true skips the cache check and always fetches or joins a fetch. Exceptions from the
     * task are rethrown to every caller waiting on it.
     */
    public void load(boolean z) throws Exception {
        FutureTask futureTask;
        boolean z2;
        synchronized (this) {
            long currentTimeMillis = System.currentTimeMillis();
            z2 = true;
            if (((FutureTask) this.frames) == null && !z) {
                ForecastResult daoForecastHourlyChart = (ForecastResult) this.overlayUrl;
                // The cache is used only if it is under 300000 ms (five minutes) old and the clock
                // has not moved behind fetchedAt.
                if (daoForecastHourlyChart != null && currentTimeMillis >= this.fetchedAt && currentTimeMillis - this.fetchedAt < 300000) {
                    Map map = Collections.EMPTY_MAP;
                    // A recent cached forecast that still has values is reused
                    if (ForecastResult.hasAnyValue(daoForecastHourlyChart.buildHourlyEntries(currentTimeMillis, map, false))
                            || ForecastResult.hasAnyValue(daoForecastHourlyChart.buildHourlyEntries(currentTimeMillis, map, true))) {
                        return;
                    }
                }
            }
            // Only the caller that creates the task runs it; others wait for its result
            if (((FutureTask) this.frames) == null) {
                // The task is created under the lock but run outside it, so other callers can find
                // it and wait instead of starting their own.
                this.frames = new FutureTask(new DispatchCallable(this, 2));
            } else {
                z2 = false;
            }
            futureTask = (FutureTask) this.frames;
        }
        try {
            if (z2) {
                // The creating caller runs the task on its own thread; joiners skip this and block
                // in get.
                futureTask.run();
            }
            try {
                ForecastResult obj = (ForecastResult) futureTask.get();
                // Only the creator stores the result, stamped with the time it finished.
                if (z2) {
                    synchronized (this) {
                        this.overlayUrl = obj;
                        this.fetchedAt = System.currentTimeMillis();
                    }
                }
            } catch (ExecutionException e) {
                // The cause is unwrapped so callers see the task's own Exception; an Error or
                // other Throwable is wrapped instead.
                Throwable cause2 = e.getCause();
                if (cause2 instanceof Exception) {
                    throw ((Exception) cause2);
                }
                throw new Exception("Hourly forecast unavailable", cause2);
            }
        } finally {
            if (z2) {
                synchronized (this) {
                    // The slot is cleared on success and on failure, but only if it still holds
                    // this task, so the next call can start a fresh fetch.
                    if (((FutureTask) this.frames) == futureTask) {
                        this.frames = null;
                    }
                }
            }
        }
    }
}
