/*
 * Builds and validates analytics event JSON against a fixed schema of event types, screens,
 * elements and per-event properties. buildEvent checks the type, screen and element combination,
 * then stamps a random UUID, the sequence number and a UTC millisecond timestamp. It hands the
 * properties to buildProperties, which keeps only recognised keys and values for that type and
 * element and normalises or drops the rest. validateEvent checks an incoming event by running its
 * fields back through buildEvent and requiring the rebuilt properties to equal the supplied ones
 * key for key, so the two builders and the validator must change together. validateDraft and
 * buildReviewCommand use the same path for events sent without a sequence number.
 */
package app.aurora;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class AnalyticsParams {
    /**
     * Screens that any event other than session_start may name; also the allowed from_screen
     * values on screen_view, where any other value is reported as other.
     */
    public static final HashSet<String> SCREENS = setOf(
            "forecast",
            "map",
            "charts",
            "kp_chart",
            "solar_wind",
            "solar_wind_forecast",
            "paywall",
            "whats_new");
    /**
     * Elements a tap must use; banner_impression and purchase_success also carry an element, but
     * buildProperties checks those separately.
     */
    public static final HashSet<String> ELEMENTS = setOf(
            "forecast_period",
            "open_map",
            "open_chart",
            "push_notification",
            "select_product",
            "purchase",
            "restore_purchases",
            "rate_app",
            "select_rating",
            "open_whats_new",
            "leave_review",
            "enlil_banner");
    /**
     * Accepted reason values for screen_leave; any other reason is dropped, and buildEvent then
     * rejects the event because reason is missing.
     */
    public static final HashSet<String> REASONS = setOf(
            "navigation",
            "background",
            "close_button",
            "purchase_completed",
            "restore_completed");
    /**
     * Allowed source values for open_map and open_chart taps; an unlisted source is rewritten to
     * other rather than dropped.
     */
    public static final HashSet<String> SOURCES = setOf(
            "normal",
            "push",
            "deep_link",
            "forecast",
            "map",
            "charts",
            "kp_chart",
            "solar_wind",
            "solar_wind_forecast",
            "chart",
            "paywall",
            "whats_new",
            "other");

    /**
     * Returns a new event or throws IllegalArgumentException whose message names the failed check;
     * seq must lie in 1..4294967295, the unsigned 32-bit range.
     */
    public static JSONObject buildEvent(
            long seq,
            String type,
            String screen,
            String element,
            Map<String, Object> properties,
            long occurredAt) throws JSONException {
        // Unknown types and out-of-range sequences fail before any screen check, e.g. seq 0 or
        // 4294967296 throws event.
        if (!setOf(
                "session_start",
                "screen_view",
                "screen_leave",
                "tap",
                "review_command_received",
                "banner_impression",
                "purchase_success").contains(type) || seq < 1 || seq > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("event");
        }

        // Screens outside SCREENS are accepted only as these pseudo-screens: app_entry for taps
        // and review receipts, settings for rate_app and open_whats_new taps, and rating_prompt
        // for select_rating taps.
        boolean systemEvent = ("tap".equals(type) && ("app_entry".equals(screen)
                || "settings".equals(screen) && setOf("rate_app", "open_whats_new").contains(element)
                || "rating_prompt".equals(screen) && "select_rating".equals(element)))
                || "review_command_received".equals(type) && "app_entry".equals(screen);
        // session_start is exempt because it carries no screen; whatever screen argument it is
        // given is ignored.
        if (!"session_start".equals(type)
                && !SCREENS.contains(screen)
                && !systemEvent) {
            throw new IllegalArgumentException("screen");
        }
        // app_entry passes the system-event test, but a review receipt must use exactly app_entry
        // and not a regular screen.
        if ("review_command_received".equals(type) && !"app_entry".equals(screen)) {
            throw new IllegalArgumentException("receipt_screen");
        }
        if ("banner_impression".equals(type) && !"enlil_banner".equals(element)) {
            throw new IllegalArgumentException("banner_element");
        }
        // Ties each review-related tap element to the one screen where it may appear, e.g.
        // leave_review only on whats_new.
        if ("tap".equals(type)) {
            if (setOf("rate_app", "open_whats_new").contains(element)
                    && !"settings".equals(screen)) {
                throw new IllegalArgumentException("review_screen");
            }
            if ("select_rating".equals(element)
                    && !"rating_prompt".equals(screen)) {
                throw new IllegalArgumentException("review_screen");
            }
            if ("leave_review".equals(element)
                    && !"whats_new".equals(screen)) {
                throw new IllegalArgumentException("review_screen");
            }
        }
        // Element membership is checked after the screen rules, so a tap from app_entry with an
        // unknown element still fails here.
        if ("tap".equals(type) && !ELEMENTS.contains(element)) {
            throw new IllegalArgumentException("element");
        }

        // Creating the formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. The zone is forced to UTC and Z is a literal, e.g. occurredAt 0 becomes
        // 1970-01-01T00:00:00.000Z.
        DateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // event_id is a random UUID string in lowercase hex, which is the form isUuid later
        // accepts.
        JSONObject event = new JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("event_seq", seq)
                .put("event_type", type)
                .put("occurred_at", formatter.format(new Date(occurredAt)));
        // screen is written for every type except session_start, and element only for the three
        // types whose schema carries one; validateEvent rejects element on any other type.
        if (!"session_start".equals(type)) {
            event.put("screen", screen);
        }
        if ("tap".equals(type)
                || "banner_impression".equals(type)
                || "purchase_success".equals(type)) {
            event.put("element", element);
        }

        // The required-property checks run on the filtered output, so a supplied value that
        // buildProperties drops counts as missing, e.g. reason "timeout" makes a screen_leave
        // throw leave.
        JSONObject propertiesJson = buildProperties(type, screen, element, properties);
        if ("screen_leave".equals(type)
                && (!propertiesJson.has("duration_ms") || !propertiesJson.has("reason"))) {
            throw new IllegalArgumentException("leave");
        }
        if ("review_command_received".equals(type)
                && (!propertiesJson.has("command")
                || !propertiesJson.has("mode")
                || !propertiesJson.has("command_id")
                || !propertiesJson.has("source"))) {
            throw new IllegalArgumentException("receipt");
        }
        // These checks are keyed on the element, not the type; on a tap, source survives only with
        // the values allowed for that element, e.g. settings or server for select_rating.
        if ("select_rating".equals(element)
                && (!propertiesJson.has("rating")
                || !propertiesJson.has("source"))) {
            throw new IllegalArgumentException("rating");
        }
        if (setOf("rate_app", "open_whats_new", "leave_review").contains(element)
                && !propertiesJson.has("source")) {
            throw new IllegalArgumentException("review_source");
        }
        // properties is left out entirely when nothing survives filtering, and validateEvent
        // counts a missing properties object as zero properties.
        if (propertiesJson.length() > 0) {
            event.put("properties", propertiesJson);
        }
        return event;
    }

    /**
     * Accepts 1 to 64 characters that start with a letter or digit and continue with letters,
     * digits or . _ : -; null gives false.
     */
    public static boolean isValidId(String value) {
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,63}");
    }

    /**
     * Only boxed Integer or Long count, so a whole-valued Double such as 3.0, a Short or a numeric
     * String is rejected.
     */
    public static boolean isInteger(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Works on three paths. purchase_success and enlil_banner events require an exact key set and
     * throw on any mismatch; every other type copies only recognised key/value pairs and silently
     * drops the rest.
     */
    public static JSONObject buildProperties(
            String eventType,
            String screen,
            String element,
            Map<String, Object> input) throws JSONException {
        // purchase_success is valid only for the purchase element on paywall, and input must have
        // exactly these four keys, no more and no fewer.
        if ("purchase_success".equals(eventType)) {
            if (!"paywall".equals(screen)
                    || !"purchase".equals(element)
                    || input == null
                    || !input.keySet().equals(setOf(
                    "source",
                    "entry_point",
                    "product_id",
                    "transaction_id"))) {
                throw new IllegalArgumentException("purchase_properties");
            }
            Object productId = input.get("product_id");
            Object transactionId = input.get("transaction_id");
            // Product and transaction ids may be up to 160 characters, longer than the 64 that
            // isValidId allows.
            if (!(productId instanceof String)
                    || !((String) productId).matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}")
                    || !(transactionId instanceof String)
                    || !((String) transactionId).matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}")) {
                throw new IllegalArgumentException("purchase_identifier");
            }
            if (!(input.get("source") instanceof String)
                    || !(input.get("entry_point") instanceof String)) {
                throw new IllegalArgumentException("purchase_origin");
            }
            // source and entry_point are passed through PaywallTracking, whose toMap output forms
            // the base map; the two ids are then added to it unchanged.
            PaywallTracking tracking = new PaywallTracking(
                    (String) input.get("source"),
                    (String) input.get("entry_point"));
            Map<String, Object> output = tracking.toMap();
            output.put("product_id", input.get("product_id"));
            output.put("transaction_id", input.get("transaction_id"));
            return new JSONObject(output);
        }

        // A tap on enlil_banner follows the same rules as banner_impression: screen
        // solar_wind_forecast or charts, and exactly the four experiment keys.
        if ("banner_impression".equals(eventType)
                || ("tap".equals(eventType) && "enlil_banner".equals(element))) {
            if (!setOf("solar_wind_forecast", "charts").contains(screen)
                    || !"enlil_banner".equals(element)) {
                throw new IllegalArgumentException("banner_screen");
            }
            if (input == null
                    || !input.keySet().equals(setOf(
                    "experiment",
                    "variant",
                    "group",
                    "is_pro"))) {
                throw new IllegalArgumentException("banner_properties");
            }
            // Every path out of this block returns or throws. A matching experiment with an
            // integer is_pro goes on to the group and variant checks; anything else ends in
            // banner_values.
            Object isPro = input.get("is_pro");
            label:
            {
                if ("enlil_banner_v1".equals(input.get("experiment"))
                        && isInteger(isPro)) {
                    long proValue = ((Number) isPro).longValue();
                    String groupValue = String.valueOf(input.get("group"));
                    // is_pro must be 0 or 1, pro users must be in group pro, and others must be in
                    // A or B, e.g. is_pro 1 with group A throws banner_group.
                    if (proValue != 0
                            && proValue != 1
                            || proValue == 1
                            && !"pro".equals(groupValue)
                            || proValue == 0
                            && !"A".equals(groupValue)
                            && !"B".equals(groupValue)) {
                        throw new IllegalArgumentException("banner_group");
                    }
                    // The supplied variant is only compared and never copied:
                    // SettingsUtils.createCohort derives the cohort from group and the pro flag,
                    // the variant must equal its tag, and the returned properties come from the
                    // cohort.
                    TagLogger cohort = SettingsUtils.createCohort(
                            groupValue,
                            proValue == 1);
                    if (cohort.tag.equals(input.get("variant")))
                        return new JSONObject(cohort.getAnalyticsParams());
                    throw new IllegalArgumentException("banner_variant");
                }
            }
            throw new IllegalArgumentException("banner_values");
        }

        // Generic path: null input yields an empty object, null values are skipped, and a key that
        // matches no rule for this type and element is dropped.
        JSONObject output = new JSONObject();
        if (input != null) {
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }

                // A session_start source falls back to normal instead of being dropped, e.g.
                // "widget" is stored as normal.
                if ("session_start".equals(eventType) && key.equals("source")) {
                    output.put(key, setOf("normal", "push", "deep_link").contains(value)
                            ? value : "normal");
                }

                // from_screen is normalised, never dropped. On solar_wind_forecast only forecast
                // and charts survive, elsewhere any SCREENS name does, and everything else becomes
                // other.
                if ("screen_view".equals(eventType) && key.equals("from_screen")) {
                    String fromScreen;
                    if ("solar_wind_forecast".equals(screen)) {
                        fromScreen = setOf("forecast", "charts").contains(value)
                                ? String.valueOf(value)
                                : "other";
                    } else {
                        fromScreen = String.valueOf(value);
                        if (!SCREENS.contains(fromScreen)) {
                            fromScreen = "other";
                        }
                    }
                    output.put(key, fromScreen);
                }

                // On whats_new only the value settings is kept. On paywall the value goes through
                // PaywallTracking and its source field is stored. On any other screen source is
                // dropped.
                if ("screen_view".equals(eventType) && key.equals("source")) {
                    if ("whats_new".equals(screen) && "settings".equals(value)) {
                        output.put(key, value);
                    }
                    if ("paywall".equals(screen)) {
                        output.put(key, new PaywallTracking(String.valueOf(value), null).source);
                    }
                }

                if ("screen_view".equals(eventType)
                        && "paywall".equals(screen)
                        && key.equals("entry_point")) {
                    output.put(key, new PaywallTracking(null, String.valueOf(value)).entry);
                }

                // Each receipt property is kept only when valid: command must be one of two
                // values, mode an integer 1 or 2, and command_id 1 to 64 id characters. An invalid
                // one vanishes, and buildEvent then throws receipt.
                if ("review_command_received".equals(eventType)) {
                    if (key.equals("command") && setOf("need_review", "need_sys_review").contains(value)) {
                        output.put(key, value);
                    }
                    if (key.equals("mode")
                            && isInteger(value)
                            && (((Number) value).longValue() == 1
                            || ((Number) value).longValue() == 2)) {
                        output.put(key, value);
                    }
                    if (key.equals("command_id")
                            && value instanceof String
                            && ((String) value).matches("[A-Za-z0-9._:-]{1,64}")) {
                        output.put(key, value);
                    }
                    if (key.equals("source") && "server".equals(value)) {
                        output.put(key, value);
                    }
                }

                // duration_ms must be an integer from 0 to 4294967295; a value outside that range
                // is dropped, and buildEvent then throws leave.
                if ("screen_leave".equals(eventType)) {
                    if (key.equals("duration_ms")
                            && isInteger(value)
                            && ((Number) value).longValue() >= 0
                            && ((Number) value).longValue() <= 0xFFFF_FFFFL) {
                        output.put(key, value);
                    }
                    if (key.equals("reason") && REASONS.contains(value)) {
                        output.put(key, value);
                    }
                }

                // Everything after this point applies to taps only.
                if (!"tap".equals(eventType)) {
                    continue;
                }

                // For review taps, the allowed source depends on the element: settings for
                // rate_app and open_whats_new, whats_new for leave_review, and settings or server
                // for select_rating.
                if (key.equals("source")) {
                    if (setOf("rate_app", "open_whats_new").contains(element)
                            && "settings".equals(value)) {
                        output.put(key, value);
                    }
                    if ("leave_review".equals(element)
                            && "whats_new".equals(value)) {
                        output.put(key, value);
                    }
                    if ("select_rating".equals(element)
                            && setOf("settings", "server").contains(value)) {
                        output.put(key, value);
                    }
                }

                // rating must be an integer from 1 to 5; e.g. 6 or 4.5 is dropped, which then
                // fails the rating check in buildEvent.
                if ("select_rating".equals(element)
                        && key.equals("rating")
                        && isInteger(value)
                        && ((Number) value).longValue() >= 1
                        && ((Number) value).longValue() <= 5) {
                    output.put(key, value);
                }

                // Unlike the review sources, an unlisted map or chart source is mapped to other
                // rather than dropped.
                if (key.equals("source") && setOf("open_map", "open_chart").contains(element)) {
                    String source = String.valueOf(value);
                    if (!SOURCES.contains(source)) {
                        source = "other";
                    }
                    output.put(key, source);
                }

                if (key.equals("source")
                        && "push_notification".equals(element)
                        && "push".equals(value)) {
                    output.put(key, value);
                }

                // offset_minutes is limited to 0..1440, one day in minutes.
                if ("forecast_period".equals(element)) {
                    if (key.equals("period")
                            && setOf("today", "3_days", "27_days", "hourly", "now",
                            "future").contains(value)) {
                        output.put(key, value);
                    }
                    if (key.equals("offset_minutes")
                            && isInteger(value)
                            && ((Number) value).longValue() >= 0
                            && ((Number) value).longValue() <= 24 * 60) {
                        output.put(key, value);
                    }
                }

                if ("open_chart".equals(element)
                        && key.equals("chart_type")
                        && setOf("all", "kp", "solar_wind", "clouds", "hourly_hp60",
                        "hourly_kp", "wsa_enlil").contains(value)) {
                    output.put(key, value);
                }

                if ("push_notification".equals(element)) {
                    // notification_type falls back to unknown; notification_id is kept only if it
                    // is 1 to 80 characters of letters, digits or _ . : -.
                    if (key.equals("notification_type")) {
                        output.put(key, setOf(
                                "local_aurora",
                                "kp",
                                "solar_wind",
                                "weekly",
                                "unknown").contains(value)
                                ? value : "unknown");
                    }
                    if (key.equals("notification_id")
                            && value instanceof String
                            && ((String) value).matches("[A-Za-z0-9_.:-]{1,80}")) {
                        output.put(key, value);
                    }
                }

                // Only these two product ids are recorded for purchase and select_product taps;
                // any other id is dropped.
                if (setOf("purchase", "select_product").contains(element)
                        && key.equals("product_id")
                        && setOf("aurora_pro", "com.example.auroraalerts.all")
                        .contains(value)) {
                    output.put(key, value);
                }
            }

            // The limit applies only on the generic path and counts UTF-8 bytes of the serialised
            // JSON, so about 700 three-byte characters already exceed it.
            if (output.toString().getBytes(StandardCharsets.UTF_8).length > 2048) {
                throw new IllegalArgumentException("properties_size");
            }
        }
        return output;
    }

    /**
     * Returns a mutable, insertion-ordered map so callers can add more keys after the first; the
     * value comes before the key.
     */
    public static LinkedHashMap<String, Object> singletonMap(Object value, String key) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Wraps a server review command receipt in an app_version/event envelope. A mode other than 1
     * or 2, or an id failing the command_id pattern, makes buildEvent throw receipt.
     */
    public static JSONObject buildReviewCommand(String command, int mode, String id, long at)
            throws JSONException {
        LinkedHashMap<String, Object> properties = singletonMap(
                command,
                "command");
        properties.put("mode", mode);
        properties.put("command_id", id);
        properties.put("source", "server");
        // buildEvent requires a sequence of at least 1, and event_seq is removed afterwards
        // because validateDraft rejects drafts that carry one and inserts 1 itself.
        JSONObject event = buildEvent(
                1,
                "review_command_received",
                "app_entry",
                null,
                properties,
                at);
        event.remove("event_seq");
        return new JSONObject()
                .put("app_version", "3.4")
                .put("event", event);
    }

    /** The name other screens use for singletonMap (value, then key). */
    public static LinkedHashMap<String, Object> create(Object value, String key) {
        return singletonMap(value, key);
    }

    /** The name the paywall screens use for singletonMap (value, then key). */
    public static LinkedHashMap<String, Object> of(Object value, String key) {
        return singletonMap(value, key);
    }

    /**
     * Returns a fresh mutable HashSet on every call, with duplicates collapsed, so each inline
     * setOf check allocates a new set.
     */
    public static HashSet<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Accepts lowercase hex only, so an uppercase UUID string fails; this matches the
     * UUID.toString output that buildEvent writes.
     */
    public static boolean isUuid(String value) {
        return value != null && value.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /** Checks that an analytics event matches the event schema. */
    public static void validateEvent(JSONObject event) throws JSONException {
        // Rejects any top-level key outside the schema's seven.
        Iterator<String> keys = event.keys();
        while (keys.hasNext()) {
            if (!setOf(
                    "event_id", "event_seq", "event_type", "screen", "element",
                    "occurred_at", "properties"
            ).contains(keys.next()))
                throw new IllegalArgumentException("field");
        }
        if (!isUuid(event.getString("event_id")))
            throw new IllegalArgumentException("uuid");
        Object sequence = event.get("event_seq");
        // event_seq must be a boxed Integer or Long; a non-integer number fails here before the
        // range check in buildEvent.
        if (!isInteger(sequence))
            throw new IllegalArgumentException("seq");
        String occurredAt = event.getString("occurred_at");
        // Accepts 1 to 6 fraction digits and either Z or +00:00, which is broader than the
        // three-digit Z form buildEvent writes; the value must also parse through
        // KpForecast.parseTimestamp.
        if (occurredAt == null
                || !occurredAt.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,6})?(?:Z|\\+00:00)")
                || KpForecast.parseTimestamp(occurredAt) == null) {
            throw new IllegalArgumentException("time");
        }

        String type = event.getString("event_type");
        String element = event.optString("element", null);
        // buildEvent ignores a screen on session_start and an element on the other types rather
        // than rejecting them, so their presence is checked here.
        if ("session_start".equals(type) && event.has("screen")) {
            throw new IllegalArgumentException("screen");
        }
        if (!"tap".equals(type)
                && !"banner_impression".equals(type)
                && !"purchase_success".equals(type)
                && event.has("element")) {
            throw new IllegalArgumentException("element");
        }

        // Properties are copied into an insertion-ordered map so they can be run back through
        // buildEvent.
        Map<String, Object> properties = new LinkedHashMap<>();
        JSONObject propertiesJson = event.optJSONObject("properties");
        // A properties value that is not a JSON object is rejected instead of being treated as
        // absent.
        if (event.has("properties") && propertiesJson == null) {
            throw new IllegalArgumentException("properties");
        }
        if (propertiesJson != null) {
            Iterator<String> propertyKeys = propertiesJson.keys();
            while (propertyKeys.hasNext()) {
                String key = propertyKeys.next();
                properties.put(key, propertiesJson.get(key));
            }
        }

        // Rebuilds the event from the supplied fields so every buildEvent and buildProperties
        // check applies; occurredAt 0 is enough because only the rebuilt properties are read.
        JSONObject canonical = buildEvent(
                ((Number) sequence).longValue(),
                type,
                event.optString("screen", null),
                element,
                properties,
                0L).optJSONObject("properties");
        // Counting catches any property the rebuild dropped, e.g. an unknown key or a rating of 9.
        int canonicalLength = canonical == null ? 0 : canonical.length();
        if (canonicalLength != properties.size()) {
            throw new IllegalArgumentException("property");
        }
        if (propertiesJson != null && canonical != null) {
            Iterator<String> propertyKeys = propertiesJson.keys();
            while (propertyKeys.hasNext()) {
                String key = propertyKeys.next();
                // Values must match exactly, so anything the rebuild rewrote fails, e.g. a
                // from_screen of "foo" that was canonicalised to other.
                if (!propertiesJson.get(key).equals(canonical.get(key))) {
                    throw new IllegalArgumentException("value");
                }
            }
        }
    }

    /**
     * Validates an event draft: either two fields, or three fields with an installation id
     * when the event is a purchase_success event.
     */
    public static void validateDraft(JSONObject draft) throws JSONException {
        // The length test counts keys only, so a two-key draft still needs app_version and event,
        // or getString or getJSONObject throws JSONException.
        boolean legacy = draft.length() == 2;
        boolean bootstrap = draft.length() == 3
                && isValidId(draft.optString("installation"))
                && "purchase_success".equals(draft.getJSONObject("event")
                .optString("event_type"));
        if ((!legacy && !bootstrap)
                || draft.getString("app_version").trim().isEmpty()
                || draft.getString("app_version").length() > 24) {
            throw new IllegalArgumentException("draft");
        }
        // Works on a copy made by reserialising, so inserting event_seq below leaves the caller's
        // draft untouched.
        JSONObject event = new JSONObject(
                draft.getJSONObject("event").toString());
        // Drafts must arrive without event_seq; 1 is inserted only so the integer check in
        // validateEvent and the range check in buildEvent pass.
        if (event.has("event_seq")) {
            throw new IllegalArgumentException("draft_event");
        }
        String type = event.optString("event_type");
        // Only review receipts and purchases may be sent as drafts.
        if (!setOf("review_command_received", "purchase_success").contains(type)) {
            throw new IllegalArgumentException("draft_event");
        }
        event.put("event_seq", 1);
        validateEvent(event);
    }
}
