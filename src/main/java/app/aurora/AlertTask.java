/*
 * One Runnable class whose type code picks among several deferred jobs: setting a map marker's
 * address, applying a loaded flag to a forecast view model, parsing hourly JSON for a controller,
 * fetching and parsing one forecast value for a widget location, installing parsed chart data into
 * a fragment, and building localized plan labels for settings. Cases 0 to 5 compare the generation
 * captured at creation with a counter on their target and drop the result when they differ, so
 * output computed for an older request never replaces newer state. The parsing, fetching and label
 * jobs do not touch their target's state themselves but post a follow-up to a main-thread handler:
 * case 2 posts a case-3 AlertTask, case 4 a ForecastCacheTask and case 6 a DispatchRunnable. All
 * fields are final and set only by constructors, so an instance always runs the same job.
 */
package app.aurora;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertTask implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 6 makes run do nothing.
     */
    public final int type;
    public final Object target;
    public final Object payload;
    public final Object extra;
    /**
     * Request counter snapshot; cases 0 to 5 compare it with a counter on the target, and case 6
     * forwards it unchanged with its result.
     */
    public final int generation;

    /**
     * Only this overload fixes the type, to 6: target is the settings fragment, payload the base
     * context and extra the configuration used to localize strings.
     */
    public AlertTask(SettingsFragment settingsFragment, Context context, Configuration configuration, int generation) {
        this.type = 6;
        this.target = settingsFragment;
        this.payload = context;
        this.extra = configuration;
        this.generation = generation;
    }

    /**
     * The other overloads store the same five fields and differ only in parameter order, so
     * callers must match argument order to the overload they mean, since payload and extra are
     * both plain objects.
     */
    public AlertTask(Object target, Object payload, int generation, Object extra, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.generation = generation;
        this.extra = extra;
    }

    public AlertTask(Object target, int generation, Object payload, Object extra, int type) {
        this.type = type;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Case 2 uses this form for its case-3 follow-up, so there extra holds the source key and
     * payload the parsed map.
     */
    public AlertTask(Object target, int generation, String extra, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.generation = generation;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void run() {
        JSONObject proParts = null;
        DataPoint measurement = null;
        switch (type) {
            case 0: {
                AuroraOvalMapActivity mapActivity = (AuroraOvalMapActivity) this.target;
                int generation = this.generation;
                MapMarker marker = (MapMarker) this.payload;
                String address = (String) this.extra;
                // The marker must still be in the list, so a location removed while its address
                // was resolving is left alone.
                if (!mapActivity.destroyed
                        && generation == mapActivity.resumeGeneration
                        && mapActivity.locations.contains(marker)) {
                    marker.address = address;
                    mapActivity.mapView.invalidate();
                }
                return;
            }
            case 1: {
                ForecastViewModel viewModel = (ForecastViewModel) this.target;
                long delay;
                // Dropped when the model is destroyed, a newer reload has started, or the player
                // state has stopped listening.
                if (!viewModel.destroyed && this.generation == viewModel.reloadSeq) {
                    ForecastState playerState = viewModel.playerState;
                    if (playerState.listening) {
                        TimedFlag value = (TimedFlag) this.payload;
                        boolean show = value.enabled;
                        playerState.visible = show;
                        playerState.loaded = true;
                        playerState.logger = (TagLogger) this.extra;

                        // The refresh is scheduled whatever the flag says, before the optional
                        // prefetch.
                        viewModel.scheduleRefresh();
                        // Long.MAX_VALUE means no prefetch; any other value is used as a delay in
                        // milliseconds floored at 1, so 0 or a negative value posts after 1 ms.
                        if (show && (delay = value.timestamp) != Long.MAX_VALUE) {
                            viewModel.handler.postDelayed(viewModel.prefetchTask, Math.max(1L, delay));
                        }
                    }
                }
                return;
            }
            case 2: {
                HourlyForecastController fragment = (HourlyForecastController) this.target;
                int generation = this.generation;
                String json = (String) this.extra;
                String sourceKey = (String) this.payload;
                // A stale request is skipped entirely, without posting even an empty result.
                if (generation == fragment.changeCount) {
                    // Keys are timestamps in ascending order; a repeated timestamp keeps the later
                    // row's value. A null or rejected payload leaves the map empty, and it is
                    // still posted.
                    TreeMap data = new TreeMap();
                    if (json != null) {
                        try {
                            // Oversized payloads are ignored.
                            if (json.length() <= 65536) {
                                JSONArray arr = new JSONArray(json);
                                // An array of more than 1000 rows is ignored as a whole, not
                                // truncated.
                                if (arr.length() <= 1000) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONArray row = arr.optJSONArray(i);
                                        // A row counts only if it is an array whose first element
                                        // is a number and whose second passes toValidPercent; for
                                        // example [1700000000000, 42] adds key 1700000000000 if 42
                                        // is accepted, while ["x", 42] is skipped.
                                        if (row != null && row.opt(0) instanceof Number) {
                                            Double val = ForecastResult.toValidPercent(row.opt(1));
                                            if (val != null) {
                                                data.put(row.getLong(0), val);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Rows parsed before the error are kept.
                        }
                    }
                    // The result is applied on the main handler as a case-3 task, which checks the
                    // generation again there.
                    fragment.mainHandler.post(new AlertTask(fragment, generation, sourceKey, data, 3));
                }
                return;
            }
            case 3: {
                HourlyForecastController controller = (HourlyForecastController) this.target;
                int generation = this.generation;
                String indexPair = (String) this.extra;
                // Dropped if the controller has detached or another change happened after the
                // parse was requested.
                if (controller.attached && generation == controller.changeCount) {
                    controller.updateSourceKey();
                    // updateSourceKey can change changeCount, so the generation is checked again
                    // after it, and the data is kept only if its key still matches the current
                    // source key under sameIndexPair.
                    if (generation == controller.changeCount
                            && HourlyForecastController.sameIndexPair(indexPair, controller.sourceKey)) {
                        controller.sourceData = (TreeMap) this.payload;
                        controller.loadedKey = indexPair;
                        controller.render();
                    }
                }
                return;
            }
            case 4: {
                ForecastLoader loader = (ForecastLoader) this.target;
                int generation = this.generation;
                String source = (String) this.extra;
                WidgetLocation location = (WidgetLocation) this.payload;
                // The running flag and generation are checked once, before the network call.
                if (loader.running && loader.generation == generation) {
                    long fetchedAt;
                    // -1 marks a value that could not be loaded.
                    int ovationFirst = -1;
                    int ovationSecond = -1;
                    int cloudCover = -1;
                    boolean fetched = false;
                    String body = null;
                    try {
                        String url;
                        // Source "ovation" queries its endpoint through AppUtils.fetchUrl; any
                        // other source queries the weather API through HttpClient, with the
                        // location's latitude and longitude appended as query parameters.
                        if ("ovation".equals(source)) {
                            url = "https://forecast.example/ovation.php?android=1&lat="
                                    + location.latitude
                                    + "&long="
                                    + location.longitude;
                        } else {
                            url = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat="
                                    + location.latitude
                                    + "&lon="
                                    + location.longitude;
                        }
                        if ("ovation".equals(source)) {
                            body = AppUtils.fetchUrl(url, source);
                        } else {
                            body = HttpClient.fetchString(url);
                        }
                        // fetchedAt is the reference time for choosing the cloud point below; it
                        // stays 0 when the fetch failed.
                        fetchedAt = System.currentTimeMillis();
                        fetched = true;
                    } catch (Exception e) {
                        fetchedAt = 0L;
                    }

                    if (fetched) {
                        try {
                            // A body that was fetched but cannot be parsed keeps fetchedAt but
                            // resets all three values to -1.
                            if (!"ovation".equals(source)) {
                                Iterator iterator = ParsedList.parseCloudForecast(body).entries.iterator();
                                DataPoint next = null;
                                while (iterator.hasNext()) {
                                    DataPoint point = (DataPoint) iterator.next();
                                    long time = point.timestamp;
                                    // Keeps the last point, in iteration order, at or up to an
                                    // hour before fetchedAt, and separately the first point less
                                    // than an hour after it; the earlier-or-equal point wins.
                                    // Example: fetched at 10:30 with points at 10:00 and 11:00
                                    // gives 10:00; with 09:00 and 11:00 it gives 11:00, because
                                    // 09:00 is 90 minutes old.
                                    if (time <= fetchedAt && fetchedAt - time < 3600000L) {
                                        measurement = point;
                                    }
                                    if (time > fetchedAt && time - fetchedAt < 3600000L && next == null) {
                                        next = point;
                                    }
                                }
                                if (measurement == null) {
                                    measurement = next;
                                }
                                // With no point within an hour either way this throws, the catch
                                // below resets the values, and -1 is reported.
                                if (measurement == null) {
                                    throw new IllegalArgumentException("No current cloud measurement");
                                }
                                // Rounded to the nearest whole number, so 62.5 becomes 63.
                                cloudCover = (int) Math.round(measurement.value);
                            } else {
                                // Exactly the first two fields are read, each through
                                // NumberParser.parseInteger with the argument 100.
                                String[] fields = NumberParser.splitResponseFields(2, body);
                                ovationFirst = NumberParser.parseInteger(100, fields[0]);
                                ovationSecond = NumberParser.parseInteger(100, fields[1]);
                            }
                        } catch (Exception e) {
                            ovationFirst = -1;
                            ovationSecond = -1;
                            cloudCover = -1;
                        }
                    }

                    // Every run that passed the check posts a result, successful or not: after a
                    // failed fetch it carries -1 values and fetchedAt 0.
                    loader.mainHandler.post(new ForecastCacheTask(loader, generation, location, source,
                            ovationFirst, ovationSecond, cloudCover, fetchedAt));
                }
                return;
            }
            case 5: {
                KpForecastFragment fragment1 = (KpForecastFragment) this.target;
                View v = (View) this.payload;
                // Applied only while the fragment is added, still shows the same root view the
                // request was made for, and requestId still matches; otherwise the parsed data is
                // discarded.
                if (fragment1.isAdded()) {
                    if (fragment1.getView() == v) {
                        if (this.generation == fragment1.requestId) {
                            fragment1.axisRenderer = (ParsedList) this.extra;
                            fragment1.renderCharts();
                        }
                    }
                }

                return;
            }
            case 6: {
                SettingsFragment fragment2 = (SettingsFragment) this.target;
                Configuration configuration = (Configuration) this.extra;
                // All strings are resolved through a context built for the given configuration, so
                // labels follow its locale instead of the default one.
                Context localizedContext = ((Context) this.payload).createConfigurationContext(configuration);
                EntitlementReader store = new EntitlementReader(localizedContext, 0);
                Entitlement entitlement = null;
                try {
                    JSONObject snapshot = store.getSnapshot();
                    if (snapshot != null) {
                        // getJSONObject throws when the snapshot has no "pro" object, which jumps
                        // straight to the fallback labels; proParts can only be null below when
                        // the snapshot itself is null.
                        proParts = snapshot.getJSONObject("pro");
                    }

                    if (proParts != null
                            && "subscription".equals(proParts.optString("kind"))
                            && store.hasActiveSubscription()) {
                        String productId = proParts.optString("product_id");
                        String basePlanId = proParts.optString("base_plan_id");
                        int planLabel;
                        // Six-month is tested before monthly, so a product id matching both gets
                        // the six-month label; matching neither gives the third label.
                        if ("six-months".equals(basePlanId) || productId.contains("6_month")) {
                            planLabel = 2131952271;
                        } else if ("monthly".equals(basePlanId) || productId.contains("1_month")) {
                            planLabel = 2131952270;
                        } else {
                            planLabel = 2131952272;
                        }

                        String status = localizedContext.getString(2131952268);
                        // Without an expiry the status stays the default string; with one, the
                        // formatted date and a renewal phrase chosen by auto_renewing fill a
                        // format string.
                        if (!proParts.isNull("expires_at")) {
                            // Strict UTC parse of the stored timestamp; a value not matching the
                            // pattern throws, and the whole result then falls back to the free
                            // labels.
                            DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            isoFormat.setLenient(false);
                            // The date is printed in DateFormat.MEDIUM style (the constant 2)
                            // using the localized context's configured locale.
                            status =
                                    localizedContext.getString(
                                            2131952283,
                                            DateFormat.getDateInstance(
                                                            2,
                                                            localizedContext
                                                                    .getResources()
                                                                    .getConfiguration()
                                                                    .locale)
                                                    .format(isoFormat.parse(proParts.getString("expires_at"))),
                                            localizedContext.getString(
                                                    proParts.optBoolean("auto_renewing")
                                                            ? 2131952275
                                                            : 2131952274));
                        }

                        entitlement = new Entitlement(localizedContext.getString(planLabel), status);
                    } else {
                        // getInstance is called first, with its result unused, before the static
                        // getValue reads the stored value.
                        AppPrefs.getInstance(localizedContext);
                        // Reached for a null snapshot, a kind other than subscription, or an
                        // inactive subscription: a stored "1" under that key, or a lifetime kind
                        // with an enabled entitlement, gives the alternate plan label with the
                        // default status.
                        if ("1".equals(AppPrefs.getValue("com.example.app.all"))
                                || (proParts != null
                                        && "lifetime".equals(proParts.optString("kind"))
                                        && store.getEntitlement().enabled)) {
                            entitlement = new Entitlement(
                                    localizedContext.getString(2131952269),
                                    localizedContext.getString(2131952268));
                        }
                    }
                } catch (Exception e) {
                    // Falls back to the free plan labels below.
                }

                // Nothing matched or an exception occurred, so the fallback labels are used. The
                // result is then posted to the main looper as a mode-4 DispatchRunnable with the
                // original generation, so the fragment is updated on the main thread.
                if (entitlement == null) {
                    entitlement = new Entitlement(
                            localizedContext.getString(2131952266),
                            localizedContext.getString(2131952282));
                }

                (new Handler(Looper.getMainLooper()))
                        .post(new DispatchRunnable(fragment2, this.generation, 4, entitlement));
                return;
            }
            default:
                return;
        }
    }
}
