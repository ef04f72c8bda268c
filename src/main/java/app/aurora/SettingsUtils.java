/*
 * Static helpers built around the "AuroraWidgets" preferences file and the settings endpoint.
 * loadSettings builds a SavedLocation from AppPrefs: clamped numeric settings, the enabled and
 * unlocked data sources, and the selected location. postSettings parses and checks a settings URL
 * with parseSettingsUrl, re-posts its fields as a form and checks the JSON reply with
 * validateResponse. The cache methods keep, for each forecast part, the value with the newer
 * timestamp and prune the caches of other locations. They are synchronized on the class so that
 * read-merge-write sequences in this process do not interleave. The feedback helpers validate
 * input and build the JSON payload.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingsUtils {

    public static SavedLocation loadSettings(Context context) {
        // Called before the static AppPrefs getters below; its return value is not used.
        AppPrefs.getInstance(context);
        final String[] ovationSettings = AppPrefs.getOvationSettings();
        // Each location entry is read as latitude, longitude and name at indices 0, 1 and 2.
        final String[] location = AppPrefs.getLocations()[AppPrefs.getSelectedLocation()];
        final EnumMap<SettingKey, Integer> settings = new EnumMap<>(SettingKey.class);

        for (SettingKey setting : SettingKey.values()) {
            // An unparsable stored value falls back to the setting's minimum.
            int defaultValue = setting.minValue;
            try {
                defaultValue = Integer.parseInt(ovationSettings[setting.index]);
                // SPEED is stored offset by 300 and clamped to 300–900: a stored "200" becomes
                // 500, and "800" becomes 1100, then 900.
                if (setting.equals(SettingKey.SPEED)) {
                    defaultValue = (int) Math.max(300L,
                            Math.min(900L, defaultValue + 300L));
                }
            } catch (NumberFormatException e) {
                // Use default setting.
            }
            // A final clamp to the setting's own range; for example, with min 1 and max 10, a
            // value of 15 is stored as 10.
            settings.put(setting, Math.max(setting.minValue,
                    Math.min(setting.maxValue, defaultValue)));
        }

        final EnumSet<DataSource> sources = EnumSet.noneOf(DataSource.class);
        final EnumSet<DataSource> proSources = EnumSet.noneOf(DataSource.class);
        // These three arrays are indexed by DataSource ordinal, so their order must match the
        // enum's declaration order.
        final String[] alerts = {
                "OvationChecked", "KpChecked", "SolarChecked"
        };
        String[] packages = {
                "com.example.auroraalerts.ovation", "com.example.auroraalerts.kp",
                "com.example.auroraalerts.solar"
        };

        AlertType[] types = new AlertType[]{
                AlertType.LOCAL_WELVABEX, AlertType.KP_ALERTS, AlertType.SOLAR_WIND_ALERTS
        };

        EntitlementReader e = new EntitlementReader(context, 0);
        Set<AlertType> account = e.getActiveFeatures();
        // The all-pack flag unlocks every source.
        boolean proAll = "1".equals(AppPrefs.getPref("com.example.auroraalerts.all"));

        for (DataSource source : DataSource.values()) {
            int id = source.ordinal();
            if (AppPrefs.getBooleanPref(alerts[id])) {
                sources.add(source);
            }
            // A source is unlocked by the all-pack, by its own per-source preference, or by an
            // active entitlement for the matching alert type.
            if (proAll || "1".equals(AppPrefs.getPref(packages[id])) ||
                    account.contains(types[id])) {
                proSources.add(source);
            }
        }

        // A non-numeric coordinate throws NumberFormatException to the caller; it is not caught
        // here.
        double lat = Double.parseDouble(location[0]);
        double lon = Double.parseDouble(location[1]);

        // (0, 0) and (1, 1) are treated as placeholder coordinates, not as a real location.
        boolean defaultLocation = (lat == 0 && lon == 0)
                || (lat == 1 && lon == 1);

        // True only for the first slot with no saved location and placeholder coordinates; the
        // SavedLocation receives the negation.
        boolean proLocation = AppPrefs.getSelectedLocation() == 0
                && !AppPrefs.hasSavedLocation() && defaultLocation;

        return new SavedLocation(
                location[2], lat, lon, !proLocation, settings, sources, proSources
        );
    }

    public static synchronized void saveWidgetSettings(Context context, int appWidgetId,
                                                String viewMode, String[] location,
                                                boolean refreshMapNow) {
        // Keys look like "widget.42.mode", so each widget id has its own settings.
        String widgetPrefix = "widget." + appWidgetId + '.';
        SharedPreferences.Editor editor = getPreferences(context).edit()
                .putString(widgetPrefix + "mode", viewMode)
                .putBoolean(widgetPrefix + "overhead", refreshMapNow);
        // A null location keeps the lat, lon and name saved earlier.
        if (location != null) {
            editor.putString(widgetPrefix + "lat", location[0])
                    .putString(widgetPrefix + "lon", location[1])
                    .putString(widgetPrefix + "name", location[2]);
        }
        editor.apply();
    }

    public static JSONObject buildFeedbackPayload(String type, String message, String email,
                                           String honeypot, String androidVersion,
                                           String deviceModel, Locale locale,
                                           Locale appLocale, long sentAtMillis,
                                           TimeZone timeZone,
                                           String pushToken) {
        try {
            // Invalid input throws IllegalArgumentException before any formatting happens.
            validateFeedback(type, message, email);
            // New SimpleDateFormat instances on each call, because the class is not thread-safe.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            local.setTimeZone(timeZone);
            Date sentAt = new Date(sentAtMillis);
            String localOffset = local.format(sentAt);
            // The Z pattern gives an offset such as "+0530"; inserting a colon before the last two
            // digits makes it "+05:30".
            localOffset = localOffset.substring(0, localOffset.length() - 2)
                    + ':' + localOffset.substring(localOffset.length() - 2);
            return new JSONObject()
                    .put("type", type)
                    .put("message", message.trim())
                    .put("email", email.trim())
                    .put("app_version", "3.4")
                    .put("version_code", 57)
                    .put("android", androidVersion)
                    .put("device", deviceModel)
                    .put("locale", locale.toString())
                    .put("interface_language", appLocale.toLanguageTag())
                    .put("sent_at_utc", utc.format(sentAt))
                    .put("sent_at_local", localOffset)
                    .put("timezone", timeZone.getID())
                    .put("hp", honeypot == null ? "" : honeypot)
                    .put("push_token", pushToken == null ? "" : pushToken);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked; the RuntimeException return type lets this
            // line be written as a throw.
            throw sneakyThrow(e);
        }
    }

    public static ApiException toApiError(JSONObject payload) {
        // Only these codes pass through; any other code, including a missing "error", becomes
        // "SERVER_REJECTED".
        final String[] publicCodes = {
                "TOKEN_REQUIRED", "DB_CONNECTION_ERROR", "DB_SELECT_ERROR",
                "DB_PREPARE_ERROR", "DB_UPDATE_ERROR", "DB_INSERT_ERROR",
        };
        String code = payload.optString("error");
        if (!Arrays.asList(publicCodes).contains(code)) {
            code = "SERVER_REJECTED";
        }
        return new ApiException(code);
    }

    public static String optTrimmedString(JSONObject payload, String name, int maxLength) {
        // A non-string value, such as a number, yields null rather than being converted.
        Object value = payload.opt(name);
        if (!(value instanceof String)) {
            return null;
        } else {
            String text = ((String) value).trim();
            // "  abc " with maxLength 3 returns "abc"; with maxLength 2, or when only whitespace
            // remains, it returns null.
            return text.isEmpty() || text.length() > maxLength ? null : text;
        }
    }


    public static void validateFeedback(String type, String message, String email) {
        // The type must match one of these lowercase values exactly.
        List<String> types = Arrays.asList("bug", "idea", "question", "other");
        if (!types.contains(type)) {
            throw new IllegalArgumentException("type");
        }
        // The 2000-character limit is checked on the untrimmed message.
        if (message == null || message.trim().isEmpty() || message.length() > 2000) {
            throw new IllegalArgumentException("message");
        }
        if (email == null || email.length() > 254 || (!email.trim().isEmpty()
                && !email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) {
            throw new IllegalArgumentException("email");
        }
    }

    public static String encodeForm(LinkedHashMap<String, String> fields)
            throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // '&' goes only between pairs, in the map's insertion order; URLEncoder turns spaces
            // into '+'.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8"));
            body.append('=');
            body.append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    public static LinkedHashMap<String, String> parseSettingsUrl(String value)
            throws ApiException, UnsupportedEncodingException, MalformedURLException {
        URL url = new URL(value);
        // The query and fragment are dropped for this comparison, so any other scheme, host,
        // explicit port or path gives INVALID_ENDPOINT.
        String canonical = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
        if (!"https://service.example/api/android/settings.php".equals(canonical)) {
            throw new ApiException("INVALID_ENDPOINT");
        }
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                // The limit of 2 keeps any further '=' inside the value; a part with no '=' gets
                // an empty value, and a repeated key keeps its last value.
                String[] pair = part.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], "UTF-8"),
                        pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        String token = fields.get("token");
        // The literal text "null" counts as a missing token.
        if (token == null || token.trim().isEmpty() || "null".equals(token)) {
            throw new ApiException("TOKEN_REQUIRED");
        }
        // weekly_outlook must be present and exactly "0" or "1".
        if (!Arrays.asList("0", "1").contains(fields.get("weekly_outlook"))) {
            throw new ApiException("WEEKLY_OUTLOOK_REQUIRED");
        }
        // Location mode and time mode cannot both be requested.
        if ("1".equals(fields.get("latlng")) && "1".equals(fields.get("time"))) {
            throw new ApiException("CONFLICTING_MODES");
        }
        if (fields.containsKey("ovationType")) {
            // Replaced by its canonical form, "overhead" or "horizon", before sending.
            fields.put("ovationType", normalizeViewMode(fields.get("ovationType")));
        }
        for (String flag : new String[] {
                "localAlertReduceRepeats", "kpAlertReduceRepeats",
                "localAlertContextReset" }) {
            if (fields.containsKey(flag)
                    && !Arrays.asList("0", "1").contains(fields.get(flag))) {
                throw new ApiException("INVALID_REPEAT_FLAG");
            }
        }
        // A context reset needs both coordinates and is not allowed in time mode.
        if ("1".equals(fields.get("localAlertContextReset")) && (!fields.containsKey("lat")
                || !fields.containsKey("lon") || "1".equals(fields.get("time")))) {
            throw new ApiException("INVALID_LOCATION_RESET");
        }
        if (fields.containsKey("startTime") || fields.containsKey("endTime")) {
            Integer start = TimeRange4.parseMinutes(fields.get("startTime"));
            Integer end = TimeRange4.parseMinutes(fields.get("endTime"));
            // Giving either bound requires both; 1439 is the last minute of a day (23 × 60 + 59).
            if (start == null || end == null || start > 1439 || end > 1439) {
                throw new ApiException("INVALID_NOTIFICATION_WINDOW");
            }
        }
        return fields;
    }

    public static synchronized ForecastData loadKpCache(Context context) {
        // A missing entry parses as the empty object "{}".
        return ForecastData.parseForecast(getPreferences(context).getString("kp", "{}"));
    }

    public static synchronized ForecastData loadCache(Context context, String locationId) {
        return ForecastData.parseForecast(getPreferences(context).getString("cache.".concat(locationId), "{}"));
    }

    public static String normalizeViewMode(String value) {
        // Trimmed and lower-cased with the root locale; the two accepted spellings map to
        // "overhead", and anything else, including null, maps to "horizon".
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "overhead".equals(mode) || "\u0432 \u0437\u0435\u043d\u0438\u0442\u0435".equals(mode)
                ? "overhead" : "horizon";
    }

    public static JSONObject validateResponse(String response, String operation) throws ApiException, JSONException {
        // Replies over 1,048,576 characters are rejected before any parsing.
        if (response == null || response.length() > 1_048_576) {
            throw new ApiException("INVALID_RESPONSE");
        }
        SpaceWeatherSeries.checkJsonLimits(response);
        JSONObject object = new JSONObject(response);
        // "success" must be the boolean true; the string "true" fails.
        if (!Boolean.TRUE.equals(object.opt("success"))) {
            throw toApiError(object);
        }
        String action = object.optString("action");
        // The expected action depends on the mode: update_location for latlng, update_time for
        // time, and insert or update for settings.
        boolean expected = "latlng".equals(operation)
                ? "update_location".equals(action)
                : "time".equals(operation)
                ? "update_time".equals(action)
                : "insert".equals(action) || "update".equals(action);
        // When no action is given, the reply must instead carry an "update" or "insert" operation
        // and the status "ok".
        if (action.isEmpty()) {
            if (!Arrays.asList("update", "insert").contains(object.optString("operation"))
                    || !"ok".equals(object.optString("status"))) {
                throw new ApiException("UNEXPECTED_ACTION");
            }
        } else if (!expected) {
            throw new ApiException("UNEXPECTED_ACTION");
        }
        return object;
    }

    public static String postSettings(String endpoint, String operation) throws HttpErrorException,
            ApiException, UnsupportedEncodingException, MalformedURLException, JSONException, java.io.IOException {
        LinkedHashMap<String, String> requestFields = parseSettingsUrl(endpoint);
        // The mode is derived from the URL fields and must match the caller's mode; a mismatch is
        // reported as CONFLICTING_MODES.
        String expected = "1".equals(requestFields.get("latlng")) ? "latlng"
                : "1".equals(requestFields.get("time")) ? "time" : "settings";
        if (!operation.equals(expected)) {
            throw new ApiException("CONFLICTING_MODES");
        }
        String response;
        try {
            // The parsed and checked fields are re-encoded as the body, so the original URL string
            // itself is never sent.
            response = new String(HttpClient.request("https://service.example/api/android/settings.php",
                    1_048_576, 15000, null,
                    encodeForm(requestFields).getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded; charset=UTF-8"), StandardCharsets.UTF_8);
        } catch (HttpErrorException e) {
            // An error body that parses as JSON becomes an ApiException through toApiError;
            // otherwise the original HTTP error is rethrown.
            try {
                SpaceWeatherSeries.checkJsonLimits(e.body);
                throw toApiError(new JSONObject(e.body));
            } catch (JSONException ignored) {
                throw e;
            }
        }
        // Called only for its checks; the raw reply text is what the caller receives.
        validateResponse(response, operation);
        return response;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("AuroraWidgets", Context.MODE_PRIVATE);
    }

    public static synchronized void bumpRevision(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Read, increment and write; synchronization covers only callers of these methods in this
        // process.
        long revision = preferences.getLong("revision", 0L) + 1L;
        preferences.edit().putLong("revision", revision).apply();
    }

    public static synchronized void mergeCache(Context context, String locationId, ForecastData fresh) {
        SharedPreferences preferences = context.getSharedPreferences("AuroraWidgets", Context.MODE_PRIVATE);
        List<String> stale = new ArrayList<>();
        ForecastData cached = loadCache(context, locationId);
        // Each part, probability, Kp and clouds, keeps whichever copy has the newer timestamp; on
        // a tie the fresh copy wins.
        if (cached.probabilityAt > fresh.probabilityAt) {
            fresh.overhead = cached.overhead;
            fresh.horizon = cached.horizon;
            fresh.probabilityAt = cached.probabilityAt;
            fresh.failed = cached.failed;
        }
        if (cached.kpAt > fresh.kpAt) {
            fresh.kp = cached.kp;
            fresh.kpAt = cached.kpAt;
        }
        if (cached.cloudsAt > fresh.cloudsAt) {
            fresh.clouds = cached.clouds;
            fresh.cloudsAt = cached.cloudsAt;
        }
        // The caches of all other locations are candidates for pruning.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("cache.") && !key.equals("cache." + locationId)) {
                stale.add(key);
            }
        }
        // The order comes from SavedEntryComparator; entries at the front of the list are removed
        // first.
        Collections.sort(stale, new SavedEntryComparator(preferences, 1));
        SharedPreferences.Editor editor = preferences.edit().putString("cache." + locationId, fresh.toJson());
        // At most 15 other location caches remain beside the current one; for example, 20 stale
        // keys lose the first 5.
        while (stale.size() >= 16) {
            editor.remove(stale.remove(0));
        }
        editor.apply();
    }

    public static synchronized void saveKpCache(Context context, ForecastData forecast) {
        // A kpAt of zero or less is never stored, and an older forecast never replaces a newer
        // one.
        if (forecast.kpAt > 0 && forecast.kpAt >= loadKpCache(context).kpAt) {
            getPreferences(context).edit().putString("kp", forecast.toJson()).apply();
        }
    }

    public static TagLogger createCohort(String routingKey, boolean fullVersion) {
        // For the full version, routingKey is ignored.
        if (fullVersion) {
            return new TagLogger(1, "review", "pro");
        } else if ("A".equals(routingKey) || "B".equals(routingKey)) {
            // With the three-argument constructor, "A" yields tag "pro" and "B" yields tag
            // "review"; the key becomes the prefix, and level 0 marks the user as not pro.
            return new TagLogger(0, "A".equals(routingKey) ? "pro" : "review", routingKey);
        } else {
            throw new IllegalArgumentException("Invalid Enlil cohort");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so no throws clause is needed; the method
        // never actually returns.
        throw (T) thrown;
    }

}
