/*
 * Renders the app's home-screen widgets and gathers static helpers for parsing space-weather
 * feeds, checking unlocks, building analytics and review payloads, and scheduling a registration
 * job. updateAllWidgets walks getAllWidgetIds and calls updateWidget for each id. updateWidget
 * uses getProviderIndex to pick one of three layouts: a Kp-and-cloud table for tonight (index 2),
 * a three-metric solar-wind panel (index 3), or the probability view shared by indices 0 and 1.
 * Every layout is built against localizedContext, so strings follow the app language, and
 * bindClickIntents wires the same open, refresh and configure taps. The feed parsers run each body
 * through requireNonEmptyBody, key rows by time in a TreeMap through mergeEntry, and treat fewer
 * than two surviving points as no data.
 */
package app.aurora;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.welvabex.auroraalerts.AuroraCompactWidgetProvider;
import com.welvabex.auroraalerts.AuroraNightWidgetProvider;
import com.welvabex.auroraalerts.AuroraSolarWidgetProvider;
import com.welvabex.auroraalerts.AuroraWidgetConfigureActivity;
import com.welvabex.auroraalerts.AuroraWidgetProvider;
import com.welvabex.auroraalerts.FcmRegistrationJob;
import com.welvabex.auroraalerts.MainActivity;

import app.rating.ReportClient;
import app.rating.ReviewState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it serves purely as a namespace of
 * helpers.
 */
public abstract class AuroraWidgetHelper {

    /**
     * The array order is the provider index used throughout: getProviderIndex returns a position
     * in it, updateWidget branches on 1, 2 and 3, bindClickIntents picks the refresh broadcast
     * target by it, and getAllWidgetIds walks its first four entries. Reordering it changes which
     * layout each existing widget gets.
     */
    public static final Class[] widgetProviders = {
            AuroraWidgetProvider.class,
            AuroraCompactWidgetProvider.class,
            AuroraNightWidgetProvider.class,
            AuroraSolarWidgetProvider.class
    };

    /**
     * Written only inside the class-locked block of applyStatusUpdate; volatile so that reads
     * outside the lock, such as the later check in the same method, see the latest value.
     */
    public static volatile boolean active;
    /**
     * Incremented each time applyStatusUpdate records a first or changed state; the current value
     * is handed to the queued EventTask.
     */
    public static volatile long stateVersion;
    /**
     * False until the first applyStatusUpdate call, which forces the first status to be recorded
     * even when it equals the default false of active.
     */
    public static boolean initialized;

    public static AppSettings statusCache;

    /**
     * Builds and pushes a RemoteViews for one widget. A non-null statusText is shown as the status
     * line in place of a message derived from data age and failures; null lets each layout choose
     * its own. Returns without touching the widget if its provider is not in widgetProviders.
     */
    public static void updateWidget(int widgetId, Context context, String statusText) {
        if (getProviderIndex(context, widgetId) < 0) {
            return;
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // getProviderIndex is asked again rather than reusing the check above; both queries go to
        // AppWidgetManager for the same id.
        int providerIndex = getProviderIndex(context, widgetId);
        if (providerIndex == 2 || providerIndex == 3) {
            AppWidgetManager widgetManager2 = AppWidgetManager.getInstance(context);
            BaseBundle options = widgetManager2.getAppWidgetOptions(widgetId);
            // Minimum size in dp as reported by the launcher. When no option is supplied, 180 by
            // 340 is used, and these values drive column widths and font sizes below.
            int widgetHeight = options.getInt("appWidgetMinHeight", 180);
            int widgetWidth = options.getInt("appWidgetMinWidth", 340);
            WidgetLocation location =
                    WidgetLocation.load(context, widgetId);
            long updatedAt = System.currentTimeMillis();

            RemoteViews views;
            if (providerIndex == 2) {
                // Loads the night layout's cached Kp series, cloud layers, timestamps and failure
                // flags for this widget's coordinates.
                KpSnapshot night = NumberParser.loadNightSettings(context, location.formatCoordinates());
                TimeZone timeZone = TimeZone.getDefault();
                Context localized = localizedContext(context);
                views = new RemoteViews(localized.getPackageName(), 2131558566);
                bindClickIntents(localized, views, widgetId, 2);
                String tonightTitle = localized.getString(2131952998);
                Calendar calendar = Calendar.getInstance(timeZone);
                calendar.setTimeInMillis(updatedAt);
                // Calendar field 11 is HOUR_OF_DAY and 5 is DATE. Before 06:00 the night still in
                // progress began yesterday, so the window is anchored to the previous evening.
                // Example: at 02:30 the window runs from yesterday 18:00 to today 06:00; at 14:00
                // it runs from today 18:00 to tomorrow 06:00.
                if (calendar.get(11) < 6) {
                    calendar.add(5, -1);
                }
                // Fields 11 to 14 are hour, minute, second and millisecond, so the window starts
                // at exactly 18:00:00.000 local time.
                calendar.set(11, 18);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                long windowStart = calendar.getTimeInMillis();
                // Moves to the next day at 06:00; minutes and smaller are still zero from the
                // lines above, so the window spans twelve wall-clock hours.
                calendar.add(5, 1);
                calendar.set(11, 6);
                long windowEnd = calendar.getTimeInMillis();
                // Indexes Kp readings by timestamp so floorEntry can find the reading in force at
                // any instant. A later entry with the same timestamp replaces an earlier one.
                TreeMap<Long, Integer> kpByTimestamp = new TreeMap<>();
                for (Object item : night.kpEntries) {
                    KpEntry point = (KpEntry) item;
                    kpByTimestamp.put(point.timestamp, point.value);
                }
                // Round the window start down to a 3-hour boundary
                long intervalStart = windowStart / 10800000L;
                // Integer division truncates toward zero, so for a negative start that is not
                // already on a boundary one is subtracted to get the floor. The boundaries are
                // multiples of three hours since the epoch in UTC, not in local time.
                if (windowStart % 10800000L != 0 && windowStart < 0) {
                    intervalStart -= 1;
                }
                long currentIntervalStart = intervalStart * 10800000L;
                ArrayList<TimeRange2> intervals = new ArrayList<>();
                // Splits the window into slices cut at those boundaries and clipped to the window.
                // Example: in a zone at UTC+1, 18:00 local is 17:00 UTC and the boundary below it
                // is 15:00 UTC. The first slice therefore runs 17:00 to 18:00 UTC (one hour), full
                // three-hour slices follow, and the last one is clipped at the 06:00 end.
                while (currentIntervalStart < windowEnd) {
                    long intervalActualStart = Math.max(windowStart, currentIntervalStart);
                    long intervalActualEnd = Math.min(windowEnd, 10800000L + currentIntervalStart);
                    // Takes the latest Kp reading at or before the slice start and keeps it only
                    // if its three-hour span reaches the slice end; otherwise Kp stays null and
                    // shows as a dash. Example: a reading at 15:00 covers a slice ending at 18:00
                    // but not one ending at 21:00.
                    Map.Entry<Long, Integer> kpEntry = kpByTimestamp.floorEntry(intervalActualStart);
                    Integer kp = (kpEntry == null || kpEntry.getKey() + 10800000L < intervalActualEnd)
                            ? null
                            : kpEntry.getValue();
                    // Each slice gets its Kp and a cloud percentage from
                    // AuroraBarRenderer.weightedAverage over the same span; the cloud value can be
                    // null, as the checks below expect.
                    intervals.add(new TimeRange2(
                            intervalActualStart,
                            intervalActualEnd,
                            kp,
                            AuroraBarRenderer.weightedAverage(
                                    night.cloudLayers,
                                    intervalActualStart,
                                    intervalActualEnd)));
                    currentIntervalStart += 10800000L;
                }
                // Checks whether every slice that has not yet ended and has a Kp also has cloud
                // data. Only then are clouds folded into the best-slice score, which keeps the
                // unboxing of cloudiness in the next loop from ever meeting null.
                boolean allFutureKpIntervalsHaveClouds = true;
                for (TimeRange2 interval : intervals) {
                    if (interval.endMillis <= updatedAt
                            || interval.symbolCode == null
                            || interval.cloudiness != null) {
                        continue;
                    }
                    allFutureKpIntervalsHaveClouds = false;
                    break;
                }
                // Picks the future slice with the highest score and keeps the first one on ties,
                // because the comparison is strict. Example with clouds in use: Kp 5 at 80% cloud
                // scores 1.0 and Kp 3 at 10% scores 2.7, so the Kp 3 slice wins; without full
                // cloud data the raw Kp decides. The index stays -1 when no slice qualifies.
                int bestIntervalIndex = -1;
                double bestScoreInInterval = -1.0;
                for (int i = 0; i < intervals.size(); i++) {
                    TimeRange2 interval = intervals.get(i);
                    if (interval.endMillis <= updatedAt || interval.symbolCode == null) {
                        continue;
                    }
                    double scoreInInterval = allFutureKpIntervalsHaveClouds
                            ? interval.symbolCode * (1.0 - interval.cloudiness / 100.0)
                            : interval.symbolCode;
                    if (scoreInInterval > bestScoreInInterval) {
                        bestScoreInInterval = scoreInInterval;
                        bestIntervalIndex = i;
                    }
                }
                // The header range runs from the first slice start to the last slice end. The list
                // always has at least one slice, because the start lies before the end and the
                // loop above runs at least once.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", localized.getResources().getConfiguration().locale);
                dateFormat.setTimeZone(timeZone);
                String tonightRange = dateFormat.format(new Date(intervals.get(0).startMillis)) + "–"
                        + dateFormat.format(new Date(intervals.get(intervals.size() - 1).endMillis));
                views.setTextViewText(2131362822, tonightTitle);
                views.setTextViewText(2131362795, TextUtil.concat(new StringBuilder(), location.name, " · ", tonightRange));
                // Cells are added again on every update, so the old children are cleared first to
                // avoid duplicate columns.
                views.removeAllViews(2131362797);
                StringBuilder intervalsContentDescription = new StringBuilder(tonightTitle);
                TextUtil.appendAll(intervalsContentDescription, ". ", location.name, ". ", tonightRange);
                intervalsContentDescription.append(". ");
                // Horizontal space per slice after 24 dp of padding. Example: a 340-dp widget with
                // five slices gives 63.2 dp per column, while eight slices give 39.5 dp, which
                // triggers the shortened time label below.
                float columnWidth = (widgetWidth - 24.0F) / intervals.size();
                boolean missingCloudData = false;
                for (int i = 0; i < intervals.size(); i++) {
                    TimeRange2 interval = intervals.get(i);
                    RemoteViews cellViews = new RemoteViews(localized.getPackageName(), 2131558569);
                    String kpText = interval.symbolCode == null
                            ? "Kp —"
                            : ("Kp " + interval.symbolCode);
                    String cloudinessText = interval.cloudiness == null
                            ? "—"
                            : (Math.round(interval.cloudiness) + "%");
                    String intervalText = interval.formatRange(timeZone);
                    // Below 50 dp a column shows only the part of the range before the first en
                    // dash (character 8211). The full range still goes into the spoken
                    // description.
                    String compactTimeText = columnWidth < 50.0F
                            ? intervalText.substring(0, intervalText.indexOf(8211))
                            : intervalText;
                    cellViews.setTextViewText(2131362820, compactTimeText);
                    cellViews.setTextViewText(2131362818, kpText);
                    cellViews.setTextViewText(2131362817, cloudinessText);
                    // Kp colour uses hue 120 (green) up to level 3, hue 60 (yellow) at level 4 and
                    // hue 0 (red) from level 5, at full saturation and value. A missing Kp gets a
                    // fixed colour constant instead.
                    int kpColor;
                    if (interval.symbolCode == null) {
                        kpColor = -5717296;
                    } else {
                        int kpLevel = (int) Math.floor(interval.symbolCode);
                        kpColor = Color.HSVToColor(
                                new float[]{kpLevel <= 3 ? 120.0F : kpLevel == 4 ? 60.0F : 0.0F, 1.0F, 1.0F});
                    }
                    cellViews.setTextColor(2131362818, kpColor);
                    // Only the best slice found by the scoring loop gets the highlight background.
                    if (i == bestIntervalIndex) {
                        cellViews.setInt(2131362819, "setBackgroundResource", 2131231338);
                    }
                    // Slices that have already ended are dimmed to 38% opacity.
                    cellViews.setFloat(2131362819, "setAlpha", interval.endMillis <= updatedAt ? 0.38F : 1.0F);
                    // NumberParser.fitTextSize shrinks each label to its column with a small
                    // margin; the Kp label starts larger on widgets at least 180 dp tall.
                    NumberParser.fitTextSize(localized, cellViews, 2131362820, compactTimeText, 10.0F, columnWidth - 2.0F);
                    NumberParser.fitTextSize(localized, cellViews, 2131362818, kpText, widgetHeight < 180 ? 19.0F : 23.0F, columnWidth - 4.0F);
                    NumberParser.fitTextSize(localized, cellViews, 2131362817, cloudinessText, 11.0F, columnWidth - 16.0F);
                    // Each cell's spoken text is also appended to one description of the whole
                    // table, which is later passed to bindWidgetText.
                    String intervalContentDescription = localized.getString(2131953006, intervalText, kpText, cloudinessText);
                    cellViews.setContentDescription(2131362819, intervalContentDescription);
                    intervalsContentDescription.append(intervalContentDescription).append(' ');
                    views.addView(2131362797, cellViews);
                    // Flags a future slice without cloud data; the flag is used only to choose the
                    // status message.
                    if (interval.endMillis > updatedAt && interval.cloudiness == null) {
                        missingCloudData = true;
                    }
                }
                String timeZoneText = localized.getString(2131952997, timeZone.getID());
                // With no best slice the footer shows the time-zone line. Otherwise it shows the
                // best range plus the zone's name in style 0 (TimeZone.SHORT), with daylight
                // naming when the best slice starts in daylight time.
                String bestWindowText = bestIntervalIndex < 0
                        ? timeZoneText
                        : localized.getString(2131952976, intervals.get(bestIntervalIndex).formatRange(timeZone))
                                + " · " + timeZone.getDisplayName(
                                timeZone.inDaylightTime(new Date(intervals.get(bestIntervalIndex).startMillis)), 0);
                // A status supplied by the caller wins. Otherwise, for an active location, the
                // checks run in order: no best slice, then stale Kp or stale clouds (clouds only
                // when their timestamp is set), then a failed fetch, then missing clouds; when
                // none applies the status stays null. An inactive location always gets its own
                // message here.
                if (statusText == null) {
                    if (location.active) {
                        statusText =
                                bestIntervalIndex < 0
                                        ? localized.getString(2131952996) :
                                ForecastData.isStale(night.kpTimestamp, updatedAt)
                                || (night.cloudsTimestamp > 0
                                                && ForecastData.isStale(night.cloudsTimestamp, updatedAt))
                                        ? localized.getString(2131953012) :
                                (night.kpFailed || night.cloudsFailed
                                        ? localized.getString(2131953002)
                                        : (missingCloudData
                                                ? localized.getString(2131952994)
                                                : statusText));
                    } else {
                        statusText = localized.getString(2131952993);
                    }
                }
                // Hands the footer text, Kp timestamp, status and full spoken description to a
                // shared binder in NumberParser.
                NumberParser.bindWidgetText(
                        localized,
                        views,
                        bestWindowText,
                        night.kpTimestamp,
                        statusText,
                        intervalsContentDescription.append(timeZoneText).append(". ")
                                .append(localized.getString(2131952999))
                                .toString());
            } else {
                // The solar-wind panel reads one sample holding speed, Bz, density, their trend
                // codes, the source and timestamps.
                SolarWindSample solarWindSample = NumberParser.loadSolarState(context);
                Context localized = localizedContext(context);
                views = new RemoteViews(localized.getPackageName(), 2131558567);
                bindClickIntents(localized, views, widgetId, 3);
                // Any source other than "ACE" gets the second label.
                String source = "ACE".equals(solarWindSample.source)
                        ? localized.getString(2131952298)
                        : localized.getString(2131952299);
                // An empty source shows both labels joined by a slash instead of one.
                if (solarWindSample.source.isEmpty()) {
                    source = localized.getString(2131952299) + " / " + localized.getString(2131952298);
                }
                String title = localized.getString(2131953009);
                String subtitle = localized.getString(2131953011, source);
                views.setTextViewText(2131362822, title);
                views.setTextViewText(2131362795, subtitle);
                views.removeAllViews(2131362797);
                String[] labels = {
                        localized.getString(2131951788),
                        "Bz",
                        localized.getString(2131951767)
                };
                String[] units = {
                        localized.getString(2131952369),
                        localized.getString(2131952368),
                        localized.getString(2131952367)
                };
                double[] values = {solarWindSample.speed, solarWindSample.bz, solarWindSample.density};
                int[] trends = {solarWindSample.speedQuality, solarWindSample.bzQuality, solarWindSample.densityQuality};
                // Each metric gets one of three fixed colour constants by threshold. Speed splits
                // below 400, below 680 or higher; Bz above 1, above -5 or lower; density below 6,
                // below 8.5 or higher. The first constant marks the lowest speed and density band
                // and the highest Bz band.
                int[] colors = {
                        solarWindSample.speed < 400.0 ? -16711936
                                : (solarWindSample.speed < 680.0 ? -256
                                        : -65536),
                        solarWindSample.bz > 1.0 ? -16711936
                                : (solarWindSample.bz > -5.0 ? -256
                                        : -65536),
                        solarWindSample.density < 6.0 ? -16711936
                                : (solarWindSample.density < 8.5 ? -256
                                        : -65536)
                };
                StringBuilder solarContentDescription = new StringBuilder(title);
                solarContentDescription.append(". ").append(subtitle).append(". ");
                // Formats whole numbers in the app locale, with no grouping and rounding half up.
                // Example: 451.5 shows as 452 and 3.2 as 3.
                NumberFormat numberFormat = NumberFormat.getNumberInstance(localized.getResources().getConfiguration().locale);
                numberFormat.setGroupingUsed(false);
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                // When the caller gives no status, the solar status is chosen in order. It is "no
                // data" without a measurement, then stale if the measurement is old or if
                // sampleTime is set and lies an hour or more in the past or over five minutes
                // ahead, then a failure message if the fetch failed, else null.
                if (statusText == null) {
                    statusText = solarWindSample.measuredAt <= 0
                            ? localized.getString(2131953000)
                            : (ForecastData.isStale(solarWindSample.measuredAt, updatedAt)
                                    || (solarWindSample.sampleTime > 0
                                            && (updatedAt - solarWindSample.sampleTime >= 3600000L
                                                    || solarWindSample.sampleTime - updatedAt > 300000L))
                                            ? localized.getString(2131953012)
                                            : (solarWindSample.failed
                                                    ? localized.getString(2131953002) : statusText));
                }
                for (int i = 0; i < 3; i++) {
                    RemoteViews cellViews = new RemoteViews(localized.getPackageName(), 2131558570);
                    // Values under 0.5 in magnitude are forced to 0.0 so half-up rounding never
                    // prints a negative zero, such as -0 for a Bz of -0.3.
                    String valueText = solarWindSample.measuredAt <= 0L
                            ? "—"
                            : numberFormat.format(Math.abs(values[i]) < 0.5 ? 0.0 : values[i]);
                    int trend = trends[i];
                    // Trend code 1 means rising, -1 falling and 0 steady; any other code adds no
                    // arrow. The arrow is dropped entirely when there is no measurement.
                    String trendArrow = trend == 1
                            ? " ↑"
                            : (trend == -1
                                    ? " ↓"
                                    : (trend == 0 ? " →" : ""));
                    cellViews.setTextViewText(2131362806, labels[i]);
                    cellViews.setTextViewText(2131362809, valueText + (solarWindSample.measuredAt > 0L ? trendArrow : ""));
                    cellViews.setTextViewText(2131362808, units[i]);
                    cellViews.setTextColor(2131362809, solarWindSample.measuredAt > 0L ? colors[i] : -5717296);
                    // Three equal columns after 24 dp of padding, e.g. (340 - 24) / 3 = 105.3 dp
                    // each.
                    float columnWidth = (widgetWidth - 24.0F) / 3.0F;
                    NumberParser.fitTextSize(
                            localized,
                            cellViews,
                            2131362806,
                            labels[i],
                            12.0F,
                            columnWidth - 4.0F);
                    // The value font starts smaller when a status line will be shown (22 or 28)
                    // than without one (27 or 34), and smaller again on widgets under 180 dp tall.
                    NumberParser.fitTextSize(
                            localized,
                            cellViews,
                            2131362809,
                            TextUtil.concat(valueText, trendArrow),
                            statusText != null
                                    ? (widgetHeight < 180 ? 22 : 28)
                                    : (widgetHeight < 180 ? 27 : 34),
                            columnWidth - 6.0F);
                    NumberParser.fitTextSize(
                            localized,
                            cellViews,
                            2131362808,
                            units[i],
                            11.0F,
                            columnWidth - 4.0F);
                    // The spoken trend uses a fourth string for codes other than 1, -1 and 0,
                    // matching the empty arrow.
                    String trendDescription = trends[i] == 1
                            ? localized.getString(2131952985)
                            : (trends[i] == -1
                                    ? localized.getString(2131952982)
                                    : (trends[i] == 0
                                            ? localized.getString(2131952983)
                                            : localized.getString(2131952984)));
                    String metricContentDescription = localized.getString(
                            2131952991, labels[i], valueText, units[i], trendDescription);
                    cellViews.setContentDescription(2131362807, metricContentDescription);
                    solarContentDescription.append(metricContentDescription).append(' ');
                    views.addView(2131362797, cellViews);
                }
                String solarTitle = localized.getString(2131953013);
                NumberParser.bindWidgetText(
                        localized,
                        views,
                        solarTitle,
                        solarWindSample.measuredAt,
                        statusText,
                        solarContentDescription.toString());
            }
            // Both special layouts finish here and never reach the probability layout below.
            widgetManager2.updateAppWidget(widgetId, views);
            return;
        }
        boolean compactWidget = getProviderIndex(context, widgetId) == 1; // Index 1 is AuroraCompactWidgetProvider
        WidgetLocation location = WidgetLocation.load(context, widgetId);
        // An inactive location gets a fresh ForecastData, whose defaults stand in for its values;
        // negative values are treated as missing below.
        ForecastData forecastData = location.active ?
                SettingsUtils.loadCache(context, location.formatCoordinates()) :
                new ForecastData();
        // The global Kp cache replaces the location's Kp only when its timestamp is newer.
        ForecastData kpData = SettingsUtils.loadKpCache(context);
        if (kpData.kpAt > forecastData.kpAt) {
            forecastData.kp = kpData.kp;
            forecastData.kpAt = kpData.kpAt;
        }
        long now = System.currentTimeMillis();
        BaseBundle options = widgetManager.getAppWidgetOptions(widgetId);
        int widgetHeight = options.getInt("appWidgetMinHeight", 180);
        // Compact widgets fall back to 180 dp wide, the others to 340.
        int widgetWidth = options.getInt("appWidgetMinWidth",
                compactWidget ? 180 : 340);
        Context localized = localizedContext(context);
        RemoteViews views = new RemoteViews(localized.getPackageName(),
                compactWidget ? 2131558565 : 2131558568);
        views.setContentDescription(2131362805, localized.getString(2131952981));
        views.setContentDescription(2131362815, localized.getString(2131953004));
        if (!compactWidget) {
            views.setTextViewText(2131362822, localized.getString(2131953017));
            views.setTextViewText(2131362812, localized.getString(2131953001));
        }
        // Drops a trailing "(gps)" in any letter case along with the spaces before it. A null,
        // empty or inactive name falls back to a fixed string.
        String sanitizedName = location.name == null ?
                "" :
                location.name.replaceAll("(?i)\\s*\\(gps\\)$", "").trim();
        if (sanitizedName.isEmpty() || !location.active) {
            sanitizedName = localized.getString(2131952987);
        }
        // Compact widgets show only the text before the first comma, so "Town, Region" becomes
        // "Town". A name made only of digits, signs, dots, commas and spaces, such as "60.1,
        // 24.9", is kept whole.
        String locationName = (compactWidget &&
                sanitizedName.contains(",") &&
                !sanitizedName.matches("[-+0-9.,\\s]+")) ?
                sanitizedName.split(",", 2)[0] :
                sanitizedName;
        // Per-widget preference under the key widget.<id>.overhead. When it is true the main
        // number shows the overhead value, otherwise the horizon value.
        boolean showOverheadValue = localized.getSharedPreferences(
                        "AuroraWidgets", 0
                )
                .getBoolean("widget." + widgetId + ".overhead", false);
        int primaryPercent = showOverheadValue ?
                forecastData.overhead :
                forecastData.horizon;
        views.setTextViewText(2131362795, locationName);
        // A negative percentage means missing and is shown as a dash in a fixed colour constant.
        views.setTextViewText(2131362813,
                (primaryPercent < 0) ? "—" : primaryPercent + "%");
        views.setTextColor(2131362813,
                (primaryPercent < 0) ? -3355444 : percentToColor(primaryPercent));
        views.setTextViewText(2131362814,
                localized.getString(showOverheadValue ? 2131953001 : 2131952989));
        // The full layout shows both values side by side. It overwrites the main view with horizon
        // whatever the overhead preference says, puts overhead in its own view, and adds cloud
        // cover.
        if (!compactWidget) {
            views.setTextViewText(2131362811, (forecastData.overhead < 0) ? "—"
                    : TextUtil.appendInt(new StringBuilder(), forecastData.overhead, "%"));
            views.setTextColor(2131362811, (forecastData.overhead < 0) ? -3355444 : percentToColor(forecastData.overhead));
            views.setTextViewText(2131362813, (forecastData.horizon < 0) ? "—"
                    : TextUtil.appendInt(new StringBuilder(), forecastData.horizon, "%"));
            views.setTextColor(2131362813, (forecastData.horizon < 0) ? -3355444 : percentToColor(forecastData.horizon));
            views.setTextViewText(2131362814, localized.getString(2131952989));
            views.setTextViewText(2131362796, (forecastData.clouds < 0) ? "—"
                    : TextUtil.appendInt(new StringBuilder(), forecastData.clouds, "%"));
        }
        views.setTextViewText(2131362804,
                (forecastData.kp < 0.0) ? "Kp —" : ForecastData.formatKp(forecastData.kp));
        int kpColor;
        if (forecastData.kp < 0.0) {
            kpColor = -3355444;
        } else {
            int kpLevel = (int) Math.floor(forecastData.kp);
            kpColor = Color.HSVToColor(
                    new float[]{kpLevel <= 3 ? 120.0F : kpLevel == 4 ? 60.0F : 0.0F, 1.0F, 1.0F});
        }
        views.setTextColor(2131362804, kpColor);
        String updatedTimeText =
                forecastData.probabilityAt <= 0 ? "—" :
                        android.text.format.DateFormat.getTimeFormat(localized)
                                .format(new Date(forecastData.probabilityAt));
        views.setTextViewText(2131362821, updatedTimeText);
        // One stale source marks the whole view stale. The probability time always counts, Kp only
        // when present, and clouds only in the full layout and only when present.
        boolean allForecastDataIsStale = ForecastData.isStale(forecastData.probabilityAt, now) ||
                (forecastData.kp >= 0.0 &&
                        ForecastData.isStale(forecastData.kpAt, now)) ||
                (!compactWidget && forecastData.clouds >= 0 &&
                        ForecastData.isStale(forecastData.cloudsAt, now));
        // An inactive location overrides even a caller-supplied status. For an active one with no
        // caller status, a zero probability time means no data yet. Otherwise staleness beats
        // failure, and failure also covers a missing Kp or, in the full layout, missing clouds.
        if (!location.active) {
            statusText = localized.getString(2131952993);
        } else if (statusText == null) {
            if (forecastData.probabilityAt == 0) {
                statusText = localized.getString(2131953000);
            } else {
                if (allForecastDataIsStale) {
                    statusText = localized.getString(2131953012);
                } else if (forecastData.failed ||
                        forecastData.kp < 0.0 ||
                        (!compactWidget && forecastData.clouds < 0)) {
                    statusText = localized.getString(2131953002);
                }
            }
        }
        views.setTextViewText(2131362810, (statusText == null) ? "" : statusText);
        // 8 and 0 are View.GONE and View.VISIBLE, so the status line takes no space when there is
        // nothing to show.
        int visibility = (statusText == null) ? 8 : 0;
        views.setViewVisibility(2131362810, visibility);
        views.setContentDescription(2131362821,
                localized.getString(2131953014, updatedTimeText));
        // Builds one spoken description for the whole widget from the name, overhead, horizon, Kp,
        // update time and status.
        views.setContentDescription(2131362816,
                localized.getString(2131952974,
                        sanitizedName,
                        (forecastData.overhead < 0) ?
                                "—" :
                                TextUtil.appendInt(new StringBuilder(), forecastData.overhead, "%"),
                        (forecastData.horizon < 0) ?
                                "—" :
                                TextUtil.appendInt(new StringBuilder(), forecastData.horizon, "%"),
                        (forecastData.kp < 0.0) ?
                                "—" :
                                ForecastData.formatKp(forecastData.kp)
                ) + ". " +
                        localized.getString(2131953014, updatedTimeText) +
                        ((statusText == null) ? "" : (". " + statusText)));

        // fontScale is kept at 1 or more. Sizes below are divided by it, so user font scaling
        // above 1 does not push text past the computed fit, while scales below 1 are left alone.
        float fontScale = Math.max(1.0F, localized.getResources()
                .getConfiguration().fontScale);
        // The base value size is larger for compact widgets and for widgets 170 dp or taller. With
        // a status line it drops by 12 but not below 24, or 18 on short widgets: a tall compact 46
        // becomes 34, and a short 30 becomes 18.
        float textSize = compactWidget ?
                (widgetHeight >= 170 ? 46 : 30) :
                (widgetHeight >= 170 ? 40 : 30);
        if (statusText != null) {
            textSize = Math.max(widgetHeight < 170 ? 18 : 24, textSize - 12);
        }
        // A compact widget has one value column of width minus 24; the full layout splits width
        // minus 28 in two, e.g. (340 - 28) / 2 = 156.
        float columnWidth =
                compactWidget ?
                        (widgetWidth - 24) :
                        ((widgetWidth - 28) / 2.0F);
        // Resets the value to horizon for the full layout, so the fitted size matches the horizon
        // text actually placed in that view above.
        if (!compactWidget) {
            primaryPercent = forecastData.horizon;
        }
        views.setTextViewTextSize(2131362813, TypedValue.COMPLEX_UNIT_SP,
                fitTextSize(
                        (primaryPercent < 0) ?
                                "—" :
                                (primaryPercent + "%"),
                        textSize,
                        columnWidth
                ) / fontScale);
        if (!compactWidget) {
            views.setTextViewTextSize(2131362811, TypedValue.COMPLEX_UNIT_SP,
                    fitTextSize((forecastData.overhead >= 0) ?
                                    TextUtil.appendInt(new StringBuilder(), forecastData.overhead, "%") :
                                    "—",
                            textSize,
                            columnWidth
                    ) / fontScale);
        }
        float smallTextSize = 12.0f / fontScale;
        views.setTextViewTextSize(2131362814, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        views.setTextViewTextSize(2131362804, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        float metaTextSize = 11.0f / fontScale;
        views.setTextViewTextSize(2131362821, TypedValue.COMPLEX_UNIT_SP, metaTextSize);
        views.setTextViewTextSize(2131362810, TypedValue.COMPLEX_UNIT_SP, metaTextSize);
        float locationSize = (compactWidget ? 13.0f : 12.0f) / fontScale;
        views.setTextViewTextSize(2131362795, TypedValue.COMPLEX_UNIT_SP, locationSize);
        if (!compactWidget) {
            views.setTextViewTextSize(2131362822, TypedValue.COMPLEX_UNIT_SP, 14.0f / fontScale);
            smallTextSize = 12.0f / fontScale;
            views.setTextViewTextSize(2131362812, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
            views.setTextViewTextSize(2131362796, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        }
        // Passes provider index 1 for compact and 0 otherwise, matching the order of
        // widgetProviders.
        bindClickIntents(localized, views, widgetId, compactWidget ? 1 : 0);
        widgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Gathers ids from all four providers; each widget still takes its own layout path in
     * updateWidget.
     */
    public static void updateAllWidgets(Context context, String statusText) {
        for (int widgetId : getAllWidgetIds(context)) {
            updateWidget(widgetId, context, statusText);
        }
    }

    /**
     * Packs channel fractions of 0..1 into an opaque ARGB int, rounding each to 0..255. Inputs are
     * not clamped, and every caller in this class passes fractions within 0..1. Example: (1.0,
     * 0.5, 0.0) gives red 255, green 128 and blue 0.
     */
    public static int toArgb(double red, double green, double blue) {
        int redInt = (int) Math.round(red * 255.0);
        int greenInt = (int) Math.round(green * 255.0);
        int blueInt = (int) Math.round(blue * 255.0);
        return redInt << 16 | 0xFF000000 | greenInt << 8 | blueInt;
    }

    /**
     * Serialises the preset key, the location's coordinates and the review state's launchId map,
     * read as SettingKey values, into a JSON string. mapToJson writes each key under its key
     * string.
     */
    public static String buildPayloadJson(SavedLocation location, AlertPreset preset, ReviewState reviewState) throws JSONException {
        return new JSONObject().put("preset", preset.key)
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("values", mapToJson((Map) reviewState.launchId))
                .toString();
    }

    /**
     * Schedules the registration job only if no pending job has the fixed id, so repeated calls do
     * not reset its delay. The job waits at least 30 s, has a network-type requirement, backs off
     * from 30 s on retry, and is persisted across reboots.
     */
    public static void scheduleRegistrationJob(Context context) {
        int jobState = FcmRegistrationJob.RESULT_NONE;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
        if (jobScheduler == null) {
            return;
        }
        Iterator<JobInfo> it = jobScheduler.getAllPendingJobs().iterator();
        while (it.hasNext()) {
            if (it.next().getId() == 1096110662) {
                return;
            }
        }
        jobScheduler.schedule(
                new JobInfo.Builder(
                        1096110662,
                        new ComponentName(context, FcmRegistrationJob.class))
                        .setRequiredNetworkType(1)
                        .setMinimumLatency(30000L)
                        .setBackoffCriteria(30000L, 1)
                        .setPersisted(true)
                        .build());
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper. If that Activity was opened with the WIDGET_OPEN action and an id still owned by
     * one of the providers, that widget's location is loaded; in every other case
     * WidgetLocation.load receives -1.
     */
    public static WidgetLocation resolveLaunchedWidget(Context context) {
        Context baseContext = context;
        Activity activity = null;
        while (true) {
            if (!(baseContext instanceof ContextWrapper)) {
                // Exit loop
                break;
            }
            if (baseContext instanceof Activity) {
                activity = (Activity) baseContext;
                break;
            }
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        if (activity instanceof Activity) {
            Intent intent = ((Activity) activity).getIntent();
            int widgetId = intent.getIntExtra("aurora_widget_id", -1);
            if ("com.welvabex.auroraalerts.WIDGET_OPEN".equals(intent.getAction())
                    && getProviderIndex(context, widgetId) >= 0) {
                return WidgetLocation.load(context, widgetId);
            }
        }
        return WidgetLocation.load(context, -1);
    }

    /**
     * Syncs a review record with the server in a fixed order. Without a record_id it asks the
     * report client whether a submission is pending, fetches the record, and creates one from the
     * payload's conditions if none exists. It then checks the record's platform and token and
     * stores its id. Finally a PUT marks the review handled, and its response goes to
     * ReportRemovalTask. Each executor step is awaited with get(), so the steps never overlap.
     */
    public static void syncSystemReview(
            JSONObject syncPayload,
            ApiClient apiClient,
            ReportClient reportClient
    ) throws IOException, InterruptedException, ExecutionException, JSONException {
        String token = syncPayload.getString("token");
        String recordId = syncPayload.has("record_id")
                ? ReviewState.parseCommandId(syncPayload.get("record_id"))
                : null;
        Map.Entry pendingSubmission = (Map.Entry) reportClient.pending;
        ReportSubmitter reportSubmitter = (ReportSubmitter) reportClient.submitter;
        if (recordId == null) {
            Boolean hasPendingSubmission = (Boolean) reportSubmitter.executor
                    .submit(new ReviewCallable(1, reportClient, "GET"))
                    .get();
            if (!hasPendingSubmission) {
                return;
            }
            ResultInfo existingRecordResponse = apiClient.send("GET", token, null);
            if (!ReviewState.isSuccessResponse(
                    existingRecordResponse.code, existingRecordResponse.message)) {
                return;
            }
            Object existingRecord = new JSONObject(existingRecordResponse.message).get("data");
            // JSONObject.NULL in data means no record exists yet. Creation is attempted only when
            // the payload carries conditions and the second callable returns true, so
            // reviewConditions is non-null whenever the POST below runs.
            if (existingRecord == JSONObject.NULL) {
                JSONObject reviewConditions = syncPayload.optJSONObject("conditions");
                Boolean hasStagedCommand = reviewConditions != null
                        ? (Boolean) reportSubmitter.executor.submit(new ReviewCallable(1, reportClient, "POST")).get()
                        : Boolean.FALSE;
                if (!hasStagedCommand) {
                    return;
                }
                ResultInfo createRecordResponse = apiClient.send(
                        "POST",
                        token,
                        new JSONObject(reviewConditions.toString())
                                .put("platform", "android")
                                .put("token", token)
                                .put("app_get_sys_review", 1));
                if (!ReviewState.isSuccessResponse(
                        createRecordResponse.code, createRecordResponse.message)) {
                    return;
                }
                existingRecord = new JSONObject(createRecordResponse.message).get("data");
            }
            // A fetched record and a newly created one pass through the same shape and ownership
            // checks, which throw IOException rather than return.
            if (!(existingRecord instanceof JSONObject)) {
                throw new IOException("Invalid review record");
            }
            JSONObject recordData = (JSONObject) existingRecord;
            if (!"android".equals(recordData.optString("platform"))
                    || !token.equals(recordData.optString("token"))) {
                throw new IOException("Review owner mismatch");
            }
            recordId = ReviewState.parseCommandId(recordData.get("id"));
            reportSubmitter.executor
                    .submit(new BackgroundTask(1, reportClient, pendingSubmission, recordId))
                    .get();
        }
        // recordId must be a decimal long here, or Long.parseLong throws NumberFormatException.
        ResultInfo updateRecordResponse = apiClient.send("PUT", token, new JSONObject()
                .put("platform", "android")
                .put("token", token)
                .put("record_id", Long.parseLong(recordId))
                .put("app_get_sys_review", 1)
                .put("need_show_sys_review", 0));
        // Runs whatever status code the PUT returned; the code and body are passed on for the task
        // to judge.
        reportSubmitter.executor.submit(new ReportRemovalTask(
                reportClient,
                pendingSubmission,
                updateRecordResponse.code,
                updateRecordResponse.message)).get();
    }

    /**
     * NaN and infinities are rejected before the range test. The bounds are inclusive, so (90,
     * 180) and (-90, -180) pass.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return isFiniteNumber(latitude) && isFiniteNumber(longitude)
                && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * When the all-products preference is "1", it counts as enabled through a flag that never
     * expires; otherwise the stored entitlement's enabled flag decides.
     */
    public static boolean hasAllUnlocked(Context context) {
        return ("1".equals(AppPrefs.getInstance(context).getPref("com.example.auroraalerts.all"))
                ? new TimedFlag(Long.MAX_VALUE, true)
                : new EntitlementReader(context, 0).getEntitlement()).enabled;
    }

    /**
     * True if the product's own preference or the all-products preference is "1", if
     * hasAllUnlocked holds, or if the active entitlement features include the feature mapped to
     * that id; unknown ids return false. Example: "com.example.app.kp" is rewritten to
     * "com.example.auroraalerts.kp" and checked against KP_ALERTS.
     */
    public static boolean isProductUnlocked(Context context, String sub) {
        // The same products are also named "com.example.app.*" by the alert screens.
        if (sub.startsWith("com.example.app.")) {
            sub = "com.example.auroraalerts." + sub.substring("com.example.app.".length());
        }
        AppPrefs settings = AppPrefs.getInstance(context);
        if ("1".equals(settings.getPref(sub))
                || "1".equals(settings.getPref("com.example.auroraalerts.all"))
                || hasAllUnlocked(context)) {
            return true;
        }
        Set features = new EntitlementReader(context, 0).getActiveFeatures();
        if ("com.example.auroraalerts.ovation".equals(sub)) return features.contains(AlertType.LOCAL_WELVABEX);
        if ("com.example.auroraalerts.kp".equals(sub)) return features.contains(AlertType.KP_ALERTS);
        if ("com.example.auroraalerts.solar".equals(sub)) return features.contains(AlertType.SOLAR_WIND_ALERTS);
        if ("com.example.auroraalerts.unlock27".equals(sub)) return features.contains(AlertType.FORECAST_27_DAYS);
        return false;
    }

    /**
     * Returns isProductUnlocked as the string "1" or "0".
     */
    public static String unlockStatus(Context context, String sub) {
        return isProductUnlocked(context, sub) ? "1" : "0";
    }

    /**
     * Builds a purchase_success analytics envelope. The purchase token itself is not passed on;
     * only its SHA-256 hex, prefixed "sha256:", becomes transaction_id. event_seq is removed, and
     * event_id is derived from the transaction id, so the same purchase always yields the same id.
     */
    public static JSONObject buildPurchaseEvent(JSONObject installationJson, String sub, String purchaseToken, long eventTime) throws NoSuchAlgorithmException, JSONException {
        String transactionId = "sha256:" + ScheduleUtils.sha256Hex(purchaseToken);
        PaywallTracking tracking = new PaywallTracking(installationJson.optString("source"), installationJson.optString("entry_point"));
        Map props = tracking.toMap();
        props.put("product_id", sub);
        props.put("transaction_id", transactionId);
        JSONObject event = AnalyticsParams.buildEvent(1L, "purchase_success", "paywall", "purchase", props, eventTime);
        event.remove("event_seq");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String payload = TextUtil.join("aurora-purchase-success:v1:android:", transactionId);
        byte[] hash = digest.digest(payload.getBytes(StandardCharsets.UTF_8));
        // Sets the high half of byte 6 to 8 and the top two bits of byte 8 to 10, the version and
        // variant positions of a UUID, so the first 16 hash bytes read as a name-derived UUID.
        hash[6] = (byte)((hash[6] & 15) | 128);
        hash[8] = (byte)((hash[8] & 63) | 128);
        StringBuilder uuid = new StringBuilder();
        // Hex-encodes 16 bytes with dashes before bytes 4, 6, 8 and 10, giving the 8-4-4-4-12
        // layout.
        for (int i = 0; i < 16; ++i) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.ROOT, "%02x", hash[i] & 255));
        }
        event.put("event_id", uuid.toString());
        JSONObject root = new JSONObject();
        // getString throws JSONException if the installation JSON lacks version or installation.
        root.put("app_version", installationJson.getString("version"));
        root.put("installation", installationJson.getString("installation"));
        root.put("event", (Object)event);
        return root;
    }

    /**
     * True for ordinary numbers; NaN and both infinities give false.
     */
    public static boolean isFiniteNumber(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Scales the wanted size by the ratio of available width to measured width in a medium
     * sans-serif face. The result never exceeds the wanted size and never drops below 16, even
     * when the wanted size is under 16. Example: wanted 40, text 200 wide, 150 available gives 40
     * * 150 / 200 = 30; with 50 available the 10 is raised to 16. Both widths are floored at 1, so
     * there is no division by zero.
     */
    public static float fitTextSize(String text, float desiredTextSize, float availableWidthPx) {
        Paint p = new Paint();
        p.setTypeface(Typeface.create("sans-serif-medium", 0));
        p.setTextSize(desiredTextSize);
        float width = p.measureText(text);
        float padding = Math.max(1.0F, availableWidthPx);
        return Math.max(16.0F, Math.min(desiredTextSize, padding * desiredTextSize / Math.max(1.0F, width)));
    }

    /**
     * Writes each value unchanged under its SettingKey's key string.
     */
    public static JSONObject mapToJson(Map<SettingKey, Object> values) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<SettingKey, Object> entry : values.entrySet()) {
            json.put(entry.getKey().key, entry.getValue());
        }
        return json;
    }

    /**
     * Reads android.stat from a JSON body, where "1" or an integral 1 means active and anything
     * else, including malformed JSON, means inactive. Under the class lock it records a change and
     * bumps stateVersion, and it returns early when nothing changed after the first call. Outside
     * the lock it closes the in-flight analytics session when turning inactive and queues an
     * EventTask tagged with the version.
     */
    public static void applyStatusUpdate(String body) {
        synchronized (AuroraWidgetHelper.class) {
            boolean nextActive = false;
            try {
                JSONObject androidSettings = new JSONObject(body).getJSONObject("android");
                Object statusValue = androidSettings.opt("stat");
                // Only the string "1", an Integer 1 or a Long 1 count; a Double 1.0 or the string
                // "true" do not.
                nextActive = "1".equals(statusValue) || ((statusValue instanceof Integer || statusValue instanceof Long) && ((Number) statusValue).longValue() == 1);
            } catch (Exception ignored) {
            }
            if (initialized && active == nextActive) {
                return;
            }
            initialized = true;
            active = nextActive;
            ++stateVersion;
        }
        AnalyticsManager analytics = AnalyticsManager.instance;
        if (analytics == null) {
            return;
        }
        // Read after leaving the lock, so a concurrent update may already have advanced it; the
        // task gets whatever version is current at this point.
        long version = stateVersion;
        // On deactivation the in-flight session is closed only if a second read still finds the
        // same token.
        if (!active && analytics.api != null) {
            Object currentToken = analytics.api.inFlight.get();
            String currentValue = currentToken == null ? null : ((Session) currentToken).token;
            if (currentValue != null) {
                currentToken = analytics.api.inFlight.get();
                if (currentToken != null && ((Session) currentToken).token.equals(currentValue)) {
                    ((Session) currentToken).close();
                }
            }
        }
        analytics.executor.execute(new EventTask(version, analytics, 0));
    }

    /**
     * Checks the raw path against the frame pattern first and resolves a relative reference
     * against the fixed service host. It then rechecks the whole URI: https, that host, the
     * default port or 443, no user info, query or fragment, and the same path pattern. A failed
     * check throws IllegalArgumentException, and a malformed string throws URISyntaxException.
     */
    public static String validateFrameUrl(String rawUrl) throws URISyntaxException {
        URI uri = new URI(rawUrl);
        if (uri.getRawPath() == null || !uri.getRawPath().matches("/images/animations/enlil/[A-Za-z0-9_-]+_\\d{8}T\\d{6}\\.jpg")) {
            throw new IllegalArgumentException("Frame path");
        } else {
            if (!uri.isAbsolute()) {
                uri = new URI("https://services.swpc.noaa.gov").resolve(uri);
            }
            String path = uri.getRawPath();
            boolean valid = "https".equals(uri.getScheme()) && "services.swpc.noaa.gov".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null && path != null && path.matches("/images/animations/enlil/[A-Za-z0-9_-]+_\\d{8}T\\d{6}\\.jpg");
            if (!valid) {
                throw new IllegalArgumentException("Frame URL");
            } else {
                return uri.toASCIIString();
            }
        }
    }

    /**
     * Rejects null, bodies over 15 << 20 = 15,728,640 characters, blank bodies, and bodies
     * starting with "<", as markup does.
     */
    public static void requireNonEmptyBody(String body) {
        if (body == null || body.length() > (15 << 20) || body.trim().isEmpty() || body.trim().startsWith("<")) {
            throw new IllegalArgumentException("Invalid NOAA body");
        }
    }

    /**
     * Accepts at most 1000 items. Each object with a string url is validated, and its time is
     * rebuilt from the tag after the last underscore: characters 0 to 8 give the date, 8 is the T,
     * and 9 to 15 give the time. Bad items are skipped silently, the first url per time wins,
     * fewer than two frames throw, and the result comes out in time order.
     */
    public static ArrayList parseFrameList(String body) throws JSONException {
        requireNonEmptyBody(body);
        JSONArray array = new JSONArray(body);
        if (array.length() > 1000) {
            throw new IllegalArgumentException("Too many frames");
        } else {
            TreeMap<Long, TimestampedText> result = new TreeMap();
            for (int index = 0; index < array.length(); ++index) {
                try {
                    JSONObject item = array.optJSONObject(index);
                    if (item != null && item.opt("url") instanceof String) {
                        String url = validateFrameUrl(item.getString("url"));
                        // 95 is the underscore character; the last one precedes the timestamp, and
                        // length - 4 strips ".jpg".
                        String tag = url.substring(url.lastIndexOf(95) + 1, url.length() - 4);
                        Long time = parseTimeTag(tag.substring(0, 4) + "-" + tag.substring(4, 6) + "-" + tag.substring(6, 8) + "T" + tag.substring(9, 11) + ":" + tag.substring(11, 13) + ":" + tag.substring(13, 15) + "Z");
                        if (time != null && !result.containsKey(time)) {
                            result.put(time, new TimestampedText(time, url));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            if (result.size() < 2) {
                throw new IllegalArgumentException("Not enough frames");
            } else {
                return new ArrayList(result.values());
            }
        }
    }

    /**
     * Accepts either a HAPI JSON response or CSV text. It returns time-ordered TimedCoordinate
     * entries with density and speed, or an empty list when fewer than two times survive.
     */
    public static List parseObservations(String body) throws JSONException {
        requireNonEmptyBody(body);
        String source = body.trim();
        // A leading byte-order mark is removed before choosing between JSON and CSV.
        if (source.startsWith("\uFEFF")) {
            source = source.substring(1).trim();
        }
        if (source.startsWith("{")) {
            JSONObject root = new JSONObject(source);
            Object status = root.getJSONObject("status").opt("code");
            // 1200 is the HAPI success status code; any other code, or a non-numeric one, is
            // rejected.
            if (!(status instanceof Number) || ((Number) status).doubleValue() != 1200.0) {
                throw new IllegalArgumentException("HAPI status");
            }
            // Without a parameters array the columns default to time, speed and density at
            // positions 0, 1 and 2, and no fill values apply.
            int[] columns = new int[]{0, 1, 2};
            Object speedFill = null;
            Object densityFill = null;
            JSONArray parameters = root.optJSONArray("parameters");
            if (root.has("parameters")) {
                if (parameters == null) {
                    throw new IllegalArgumentException("HAPI metadata");
                }
                ArrayList<String> names = new ArrayList();
                for (int index = 0; index < parameters.length(); ++index) {
                    names.add(parameters.getJSONObject(index).getString("name"));
                }
                // Header names locate the columns. Each column's fill value marks a missing
                // reading, which parseNumber turns into null.
                columns = parseHapiHeader(names);
                speedFill = parameters.getJSONObject(columns[1]).opt("fill");
                densityFill = parameters.getJSONObject(columns[2]).opt("fill");
            }
            JSONArray data = root.getJSONArray("data");
            if (data.length() > 100000) {
                throw new IllegalArgumentException("Too many observations");
            } else {
                TreeMap<Long, TimedCoordinate> map = new TreeMap();
                for (int index = 0; index < data.length(); ++index) {
                    JSONArray row = data.optJSONArray(index);
                    // Rows whose length differs from the declared column count, or from three when
                    // none is declared, are skipped.
                    if (row != null && row.length() == (parameters == null ? 3 : parameters.length())) {
                        // The density column goes into mergeEntry's density argument and the speed
                        // column into its speed argument, the reverse of their default positions.
                        mergeEntry(map, parseTimeTag(row.opt(columns[0])), parseNumber(row.opt(columns[2]), true, densityFill, false), parseNumber(row.opt(columns[1]), false, speedFill, false));
                    }
                }
                return valuesList(map);
            }
        } else {
            TreeMap<Long, TimedCoordinate> map = new TreeMap();
            int[] columns = new int[]{0, 1, 2};
            int width = 3;
            boolean header = true;
            int count = 0;
            // Splits on LF or CRLF; blank lines and lines starting with # are ignored.
            for (String line : source.split("\\r?\\n", -1)) {
                String trim = line.trim();
                if (!trim.isEmpty() && !trim.startsWith("#")) {
                    ArrayList<String> fields = new ArrayList();
                    StringBuilder field = new StringBuilder();
                    boolean quoted = false;
                    boolean closed = false;
                    int index = 0;
                    // Splits CSV fields. A quote may only open a field holding nothing but spaces
                    // so far, a doubled quote inside quotes is a literal quote, and after a
                    // closing quote only whitespace may come before the comma. Example: a,"b
                    // ""c""",d gives a, b "c" and d.
                    while (index < trim.length()) {
                        char c = trim.charAt(index);
                        if (c == '"') {
                            if (quoted && index + 1 < trim.length() && trim.charAt(index + 1) == '"') {
                                field.append('"');
                                ++index;
                            } else {
                                if (quoted) {
                                    quoted = false;
                                    closed = true;
                                } else {
                                    // Any spaces before the opening quote are discarded.
                                    if (!field.toString().trim().isEmpty() || closed) {
                                        throw new IllegalArgumentException("CSV quote");
                                    }
                                    field.setLength(0);
                                    quoted = true;
                                }
                            }
                        } else if (c != ',' || quoted) {
                            if (closed && !Character.isWhitespace(c)) {
                                throw new IllegalArgumentException("CSV field");
                            }
                            field.append(c);
                        } else {
                            fields.add(field.toString().trim());
                            field.setLength(0);
                            closed = false;
                        }
                        ++index;
                    }
                    if (quoted) {
                        throw new IllegalArgumentException("CSV quote");
                    }
                    fields.add(field.toString().trim());
                    // Only the first data-bearing line can be a header. It is one unless its first
                    // field starts with four digits and a dash, as a timestamp does, and a header
                    // sets the column map and the expected field count.
                    if (header) {
                        header = false;
                        if (!fields.isEmpty() && !fields.get(0).matches("\\d{4}-.*")) {
                            columns = parseHapiHeader(fields);
                            width = fields.size();
                            continue;
                        }
                    }
                    // Counts every non-header line, including lines later dropped for a wrong
                    // width.
                    if (++count > 100000) {
                        throw new IllegalArgumentException("Too many observations");
                    }
                    // allowText is true because CSV fields are strings; rows with a different
                    // field count are dropped.
                    if (fields.size() == width) {
                        mergeEntry(map, parseTimeTag(fields.get(columns[0])), parseNumber(fields.get(columns[2]), true, null, true), parseNumber(fields.get(columns[1]), false, null, true));
                    }
                }
            }
            return valuesList(map);
        }
    }

    /**
     * Reads a JSON array of model points, taking earth_particles_per_cm3 as density and v_r as
     * speed. Non-object items are skipped, and the list is empty when fewer than two times are
     * usable.
     */
    public static List parseModelPoints(String body) throws JSONException {
        requireNonEmptyBody(body);
        JSONArray array = new JSONArray(body);
        if (array.length() > 100000) {
            throw new IllegalArgumentException("Too many model points");
        } else {
            TreeMap<Long, TimedCoordinate> values = new TreeMap();
            for (int index = 0; index < array.length(); ++index) {
                JSONObject item = array.optJSONObject(index);
                if (item != null) {
                    mergeEntry(values, parseTimeTag(item.opt("time_tag")), parseNumber(item.opt("earth_particles_per_cm3"), true, null, false), parseNumber(item.opt("v_r"), false, null, false));
                }
            }
            return valuesList(values);
        }
    }

    /**
     * Builds a HAPI query from the first entry's timestamp to one hour past the last entry's, but
     * never past the current time. Returns null for an empty list or when that span is not
     * positive. Both bounds are formatted in UTC to the second and URL-encoded.
     */
    public static String buildHapiUrl(ArrayList<TimestampedText> solarWindHistory, long currentTimeMs) throws UnsupportedEncodingException {
        if (!solarWindHistory.isEmpty()) {
            long start = solarWindHistory.get(0).timestamp;
            long end = Math.min(currentTimeMs, solarWindHistory.get(solarWindHistory.size() - 1).timestamp + 3600000L);
            if (end > start) {
                String query = URLEncoder.encode("speed,density", "UTF-8");
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                String min = URLEncoder.encode(iso.format(new Date(start)), "UTF-8");
                SimpleDateFormat isoMax = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                isoMax.setTimeZone(TimeZone.getTimeZone("UTC"));
                String max = URLEncoder.encode(isoMax.format(new Date(end)), "UTF-8");
                return "https://tlv-swpc.woc.noaa.gov/hapi/data?id=active-plasma-pt1h&parameters=" + query + "&time.min=" + min + "&time.max=" + max;
            }
        }
        return null;
    }

    /**
     * Maps trimmed, lower-cased header names to the positions of time (time_tag or time), speed
     * and density. A repeated name, two time columns, or any of the three missing throws. Example:
     * [Time, density, Speed, temp] gives {0, 2, 1}.
     */
    public static int[] parseHapiHeader(ArrayList<String> names) {
        int[] indices = new int[]{-1, -1, -1};
        HashSet<String> seen = new HashSet();
        for (int index = 0; index < names.size(); ++index) {
            String name = names.get(index).trim().toLowerCase(Locale.ROOT);
            if (!seen.add(name)) {
                throw new IllegalArgumentException("Duplicate HAPI header");
            }
            int field;
            if (name.equals("time_tag") || name.equals("time")) {
                field = 0;
            } else if (name.equals("speed")) {
                field = 1;
            } else {
                field = name.equals("density") ? 2 : -1;
            }
            if (field >= 0) {
                // Only time can reach here twice, because distinct names are enforced above and
                // only time has two accepted spellings.
                if (indices[field] >= 0) {
                    throw new IllegalArgumentException("Duplicate time header");
                }
                indices[field] = index;
            }
        }
        int[] rIndices;
        rIndices = indices;
        for (int index = 0; index < 3; ++index) {
            if (rIndices[index] < 0) {
                throw new IllegalArgumentException("Incomplete HAPI header");
            }
        }
        return indices;
    }

    /**
     * A series with fewer than two points counts as empty; otherwise the values come out in
     * ascending key order.
     */
    public static List valuesList(TreeMap map) {
        if (map.size() < 2) {
            return Collections.emptyList();
        } else {
            return new ArrayList(map.values());
        }
    }

    /**
     * Adds or merges the point at one time; the stored latitude field holds density and longitude
     * holds speed. A missing density or speed is filled from the point already stored at that
     * time, and nothing is stored without a time or when both values are missing. Example: a
     * speed-only row and a density-only row at the same time leave one point holding both.
     */
    public static void mergeEntry(TreeMap map, Long time, Double density, Double speed) {
        if (time == null || density == null && speed == null) {
            return;
        }
        TimedCoordinate previous = (TimedCoordinate) map.get(time);
        if (density == null) {
            density = previous == null ? null : previous.latitude;
        }
        if (speed == null) {
            speed = previous == null ? null : previous.longitude;
        }
        map.put(time, new TimedCoordinate(time, density, speed));
    }

    /**
     * Returns a double only for a JSON number, or a string when allowText is true, written as a
     * plain decimal or exponent number. It must also be finite, differ from the fill value, and
     * lie in range: 0 to 10000 for density, 1 to 5000 for speed. Anything else, including booleans
     * and JSONObject.NULL, gives null, so speed 0 returns null while density 0 returns 0.0.
     */
    public static Double parseNumber(Object value, boolean density, Object fill, boolean allowText) {
        if (value != null) {
            Object json = JSONObject.NULL;
            if (value != json && !(value instanceof Boolean) && (value instanceof Number || allowText && value instanceof String)) {
                try {
                    String text = value.toString().trim();
                    // The pattern rejects hex, NaN and Infinity strings, while a double's exponent
                    // form such as 1.0E-5 still matches.
                    if (!text.isEmpty() && text.matches("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?")) {
                        double result = Double.parseDouble(text);
                        if (!Double.isNaN(result) && !Double.isInfinite(result)) {
                            boolean fillMatches = false;
                            if (fill != null && fill != json) {
                                try {
                                    // A fill that cannot be parsed as a double is ignored.
                                    fillMatches = result == Double.parseDouble(fill.toString());
                                } catch (Exception ignored) {
                                }
                            }
                            if (fillMatches) {
                                return null;
                            }
                            double min = density ? 0.0 : 1.0;
                            double max = density ? 10000.0 : 5000.0;
                            return result >= min && result <= max ? Double.valueOf(result) : null;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Accepts only strings. A timestamp with no zone suffix, and with up to nine fraction digits,
     * is read as UTC by appending Z; other strings pass to KpForecast.parseTimestamp unchanged.
     */
    public static Long parseTimeTag(Object value) {
        if (!(value instanceof String)) {
            return null;
        } else {
            String text = ((String) value).trim();
            if (text.matches("\\d{4}-\\d{2}-\\d{2}[Tt]\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?")) {
                text = text + "Z";
            }
            return KpForecast.parseTimestamp(text);
        }
    }

    /**
     * Reads each SettingKey present in the JSON and requires an integral number within the key's
     * min and max. Any violation throws IllegalArgumentException without a message. Example: with
     * max 100, the value 100 passes, 2.5 fails the integral check, and 120 fails because clamping
     * gives 100.
     */
    public static EnumMap parseEnumMap(JSONObject json) throws JSONException {
        EnumMap<SettingKey, Object> values = new EnumMap(SettingKey.class);
        SettingKey[] keyValues = SettingKey.values();
        for (SettingKey settingKey : keyValues) {
            if (!json.has(settingKey.key)) {
                continue;
            }
            Object raw = json.get(settingKey.key);
            if (!(raw instanceof Number)) {
                throw new IllegalArgumentException();
            }
            double rawNumber = ((Number) raw).doubleValue();
            // Also rejects numbers outside the int range, since intValue changes them.
            if (rawNumber != (double) ((Number) raw).intValue()) {
                throw new IllegalArgumentException();
            }
            int value = ((Number) raw).intValue();
            int upperClamped = Math.min(settingKey.max, value);
            if (value != Math.max(settingKey.min, upperClamped)) {
                throw new IllegalArgumentException();
            }
            values.put(settingKey, value);
        }
        return values;
    }

    /**
     * Each DataSource constant owns bit 1 << ordinal, so flags 5 (binary 101) select the constants
     * with ordinals 0 and 2. Reordering the enum changes this mapping.
     */
    public static HashSet flagsFromBits(int entitlementFlags) {
        HashSet<DataSource> flags = new HashSet<>();
        for (DataSource feature : DataSource.values()) {
            int flagBit = 1 << feature.ordinal();
            if ((entitlementFlags & flagBit) != 0) {
                flags.add(feature);
            }
        }
        return flags;
    }

    /**
     * Returns the position of the widget's provider in widgetProviders, or -1 when
     * AppWidgetManager has no info for the id or the id belongs to another provider.
     */
    public static int getProviderIndex(Context context, int widgetId) {
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
        if (appWidgetInfo != null) {
            for (int i = 0; i < widgetProviders.length; i++) {
                if (appWidgetInfo.provider.equals(new ComponentName(context, widgetProviders[i]))) return i;
            }
        }
        return -1;
    }

    /**
     * Solar mode clamps to 0..30 and fades from green at 0 through yellow at 15 to red at 30.
     * Otherwise the value is treated as a speed: green up to 400, then blending to yellow at 500,
     * orange at 600 and red at 800 and beyond. Example: 550 lies halfway between the 500 and 600
     * colours, giving green 0.675.
     */
    public static int colorForValue(double value, boolean solar) {
        if (solar) {
            double clamped = Math.max(0.0, Math.min(30.0, value));
            // low values map towards green, high values towards red
            double bz = (30.0 - clamped) / 30.0;
            if (bz >= 0.5) {
                return toArgb(2.0 * (1.0 - bz), 1.0, 0.0);
            } else {
                return toArgb(1.0, 2.0 * bz, 0.0);
            }
        }
        if (value <= 400.0) return toArgb(0.20, 1.0, 0.00);
        if (value <= 500.0) return interpolateColor(new double[]{0.20, 1.0, 0.0}, new double[]{1.0, 0.9, 0.0}, (value - 400.0) / 100.0);
        if (value <= 600.0) return interpolateColor(new double[]{1.0, 0.9, 0.0}, new double[]{1.0, 0.45, 0.0}, (value - 500.0) / 100.0);
        return interpolateColor(new double[]{1.0, 0.45, 0.0}, new double[]{1.0, 0.0, 0.0}, Math.max(0.0, Math.min(1.0, (value - 600.0) / 200.0)));
    }

    /**
     * Blends each channel linearly; every caller here passes t within 0..1.
     */
    public static int interpolateColor(double[] colorA, double[] colorB, double t) {
        double r = colorA[0] + (colorB[0] - colorA[0]) * t;
        double g = colorA[1] + (colorB[1] - colorA[1]) * t;
        double b = colorA[2] + (colorB[2] - colorA[2]) * t;
        return toArgb(r, g, b);
    }

    /**
     * Values are clamped to 0..50 first, and the hue then falls linearly from 120 at 0% to 0 at
     * 50%. So 25% gives hue 60, and anything from 50% up is the same red.
     */
    public static int percentToColor(int percent) {
        return Color.HSVToColor(new float[]{120.0F - Math.min(50, Math.max(0, percent)) / 50.0F * 120.0F, 1.0F, 1.0F});
    }

    /**
     * Attaches three tap actions: opening the main activity with WIDGET_OPEN and the widget id,
     * broadcasting WIDGET_REFRESH to the widget's own provider, and opening the configure
     * activity. Each intent carries a distinct aurora-widget URI and uses the widget id as request
     * code, so the system does not merge PendingIntents for different widgets and actions.
     */
    public static void bindClickIntents(Context context, RemoteViews views, int widgetId, int providerIndex) {
        String DATA_SCHEME = "aurora-widget";
        views.setOnClickPendingIntent(2131362816, PendingIntent.getActivity(context, widgetId, new Intent(context, MainActivity.class).setAction("com.welvabex.auroraalerts.WIDGET_OPEN").setData(Uri.parse(DATA_SCHEME + "://open/" + widgetId)).putExtra("aurora_widget_id", widgetId).addFlags(335544320), 201326592));
        views.setOnClickPendingIntent(2131362815, PendingIntent.getBroadcast(context, widgetId, new Intent(context, widgetProviders[providerIndex]).setAction("com.welvabex.auroraalerts.WIDGET_REFRESH").setData(Uri.parse(DATA_SCHEME + "://refresh/" + widgetId)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), 201326592));
        views.setOnClickPendingIntent(2131362805, PendingIntent.getActivity(context, widgetId, new Intent(context, AuroraWidgetConfigureActivity.class).setData(Uri.parse(DATA_SCHEME + "://configure/" + widgetId)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), 201326592));
    }

    /**
     * Copies the current configuration and replaces only the locale, using the language
     * ScheduleUtils resolves from the app setting with the system language as fallback. Returns a
     * context whose resources follow that locale.
     */
    public static Context localizedContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = Resources.getSystem().getConfiguration().locale;
        configuration.setLocale(
                new Locale(ScheduleUtils.resolveLanguage(
                        ScheduleUtils.getAppLanguage(context), locale.getLanguage())));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Collects ids from the first four providers in widgetProviders order; an id appears once for
     * each provider that reports it.
     */
    public static int[] getAllWidgetIds(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, widgetProviders[i]));
            for (int id : widgetIds) {
                ids.add(id);
            }
        }

        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
