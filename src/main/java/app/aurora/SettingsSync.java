/*
 * Keeps the app's alert settings in step with the settings service through a single queue of
 * requests, sent one at a time. enqueue, enqueueSetting and fetchSettings add RequestConfig
 * entries. startNext finalizes the head's URL and sends it, and onResponse applies confirmed
 * values, rewrites later queued requests, then pops the head and sends the next. While the queue
 * is busy, pendingState holds the server-confirmed settings, checkpointed as JSON in preferences.
 * Once the queue drains, finishSync writes that state back to preferences and then runs the
 * deferred pendingTasks.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import app.dispatch.TaskBody;

public abstract class SettingsSync {

    /**
     * A time request, or any request that sent both startTime and endTime, is credited with all
     * five of these keys at once.
     */
    public static final List timeKeys = Arrays.asList("TimeStart", "TimeEnd", "TimeStartString", "TimeEndString", "ScheduleValid");
    public static final List locationKeys = Collections.singletonList("selected_location");
    /**
     * Lists every preference the sync owns; the static block appends the time and location keys,
     * giving 19 in all. currentSettings and finishSync read and write only these keys.
     */
    public static final ArrayList settingKeys = new ArrayList<>(Arrays.asList("ovation", "ovationType", "kp", "speed", "bz", "density", "bt", "OvationChecked", "KpChecked", "SolarChecked", "WeeklyAuroraOutlook", "WeeklyAuroraOutlookUserSelected", "alerts_paused"));

    static {
        settingKeys.addAll(timeKeys);
        settingKeys.addAll(locationKeys);
    }

    /**
     * The head is the only request in flight. It stays in the queue until its response is handled,
     * which is how onResponse recognises it.
     */
    public static final ArrayDeque<RequestConfig> requestQueue = new ArrayDeque<>();
    /**
     * Holds work deferred until no sync is pending; finishSync drains it.
     */
    public static final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
    /**
     * Holds the settings confirmed during the current sync session. It is null when no session is
     * open, which hasPending reports.
     */
    public static PreferenceMap pendingState;
    /**
     * Set when any request in the session goes unconfirmed; finishSync uses it to decide whether
     * to show a toast.
     */
    public static boolean syncChanged;

    public static void initState(Context context) {
        // Only the first request of a session takes the snapshot. Later requests reuse it, so it
        // stays the pre-session baseline plus confirmed changes.
        if (pendingState == null) {
            syncChanged = false;
            pendingState = new PreferenceMap(currentSettings(context));
            saveCheckpoint(context);
        }
    }

    public static void saveCheckpoint(Context context) {
        // commit writes synchronously, so the checkpoint is stored before the caller continues.
        AppPrefs.getInstance(context).getPrefs().edit().putString("settings_sync_checkpoint", new JSONObject(pendingState.snapshot()).toString()).commit();
    }

    public static void enqueueSetting(Context context, int kind, boolean value, long version) {
        // Skips a request already queued for the same kind and version, so repeated fetchSettings
        // calls do not duplicate it; a newer version still gets queued.
        for (RequestConfig rc : requestQueue) if (rc.retryCount == kind && rc.lastUpdated == version) return;
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("android", "1");
            params.put("token", AppPrefs.getInstance(context).getTagToken());
            params.put("version", "3.4");
            params.put("weekly_outlook", AppPrefs.getInstance(context).isWeeklyOutlookEnabled() ? "1" : "0");
            // Only the changed flag is sent, under the key that KeyNames.paramKey gives for this
            // kind.
            params.put(KeyNames.paramKey(kind), value ? "1" : "0");

            initState(context);
            // The attributes hold the preference values at enqueue time; onResponse compares them
            // with later preferences to detect local edits.
            RequestConfig repeatRequest = new RequestConfig(context, "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(params), "settings", currentSettings(context), null);
            // Throughout this class, a nonzero retryCount marks a repeat-setting request.
            // lastUpdated and debug hold the version and the wanted value that onResponse checks.
            repeatRequest.retryCount = kind;
            repeatRequest.lastUpdated = version;
            repeatRequest.debug = value;
            // The token is recorded so that startNext can drop the request if the tag token
            // changes before it is sent.
            repeatRequest.token = AppPrefs.getInstance(context).getTagToken();
            requestQueue.add(repeatRequest);
            // startNext acts on the head only once, so calling it while a request is already in
            // flight does nothing.
            startNext();
        } catch (Exception ignored) {
            // A failure while building the request reports the verification as unconfirmed instead
            // of leaving it pending.
            NumberParser.finishRepeatVerification(context, AppPrefs.getInstance(context).getTagToken(), kind, version, false);
        }
    }

    public static void onResponse(RequestConfig request, JSONObject result) {
        // Responses for anything but the head are ignored, so a late or duplicate response cannot
        // pop the wrong request.
        if (requestQueue.peek() == request) {
            // An ordinary request counts as confirmed whenever a response arrived; repeat requests
            // are rechecked below.
            boolean confirmed = result != null;
            Context context = request.appContext;
            // Server data is applied only when the token the request went out with is still the
            // current tag token.
            if (result != null && Objects.equals(request.token, AppPrefs.getInstance(context).getTagToken())) {
                if (Objects.equals(request.token, AppPrefs.getInstance(context).getTagToken())) {
                    SharedPreferences.Editor verified = NumberParser.getRepeatPreferences(context).edit();
                    // Every kind is refreshed from the response. A kind the server omits is marked
                    // unverified and keeps its old value.
                    for (int kind : TextUtil.values(2)) {
                        Boolean device = ScheduleUtils.parseDeviceFlag(result, kind);
                        verified.putBoolean(NumberParser.repeatKey(kind, "verified"), device != null);
                        if (device != null) {
                            verified.putBoolean(NumberParser.repeatKey(kind, "value"), device);
                        }
                    }
                    verified.putLong("repeat_preferences_revision", System.nanoTime()).commit();
                }
                if (request.retryCount != 0) {
                    Boolean device = ScheduleUtils.parseDeviceFlag(result, request.retryCount);
                    // Example: a request to enable a kind confirms only if the response's flag for
                    // it is TRUE. A missing flag gives null and counts as unconfirmed.
                    confirmed = Objects.equals(device, request.debug);
                }
            } else if (request.retryCount != 0) {
                confirmed = false;
            }

            Collection keys;
            if (confirmed) {
                // Only ordinary requests change pendingState; repeat flags live in their own
                // preferences.
                if (request.retryCount == 0) {
                    if ("latlng".equals(request.key)) {
                        keys = locationKeys;
                    } else if ("time".equals(request.key)) {
                        keys = timeKeys;
                    } else {
                        // For a plain settings request, the covered keys come from the query it
                        // actually sent, since startNext may have stripped the time or location
                        // parameters.
                        HashSet keys2 = new HashSet<>();
                        if (request.active) {
                            keys2.add("alerts_paused");
                        }
                        try {
                            Map query = SettingsUtils.parseSettingsUrl(request.name);
                            String[] thresholdKeys = new String[]{"ovation", "ovationType", "kp", "speed", "bz", "density", "bt"};

                            for (String thresholdKey : thresholdKeys) {
                                if (query.containsKey(thresholdKey)) {
                                    keys2.add(thresholdKey);
                                }
                            }

                            // The query uses disabled names while preferences use Checked names,
                            // so each one is mapped across.
                            if (query.containsKey("disabledOvation")) keys2.add("OvationChecked");
                            if (query.containsKey("disabledKp")) keys2.add("KpChecked");
                            if (query.containsKey("disabledSolar")) keys2.add("SolarChecked");
                            if (query.containsKey("weekly_outlook")) {
                                keys2.add("WeeklyAuroraOutlook");
                                keys2.add("WeeklyAuroraOutlookUserSelected");
                            }

                            // Times and coordinates are credited only as complete pairs.
                            if (query.containsKey("startTime") && query.containsKey("endTime")) {
                                keys2.addAll(timeKeys);
                            }

                            if (query.containsKey("lat") && query.containsKey("lon")) {
                                keys2.addAll(locationKeys);
                            }
                        } catch (Exception ignored) {
                        }

                        keys = keys2;
                    }

                    // Only the collected keys are passed, so a confirmed location request touches
                    // just selected_location in the pending state.
                    pendingState.replaceEntries(request.attributes, keys);
                }

                // Each setting is written only while its stored value still equals the request's
                // extras value for that key. This way a newer local edit, made after the request
                // was built, is not overwritten.
                if (request.parameters != null) {
                    HashMap stored = currentSettings(context);
                    SharedPreferences.Editor edit = AppPrefs.getInstance(context).getPrefs().edit();

                    Iterator settings = request.parameters.entrySet().iterator();

                    while (settings.hasNext()) {
                        Map.Entry setting = (Map.Entry) settings.next();
                        String settingKey = (String) setting.getKey();
                        if (Objects.equals(stored.get(settingKey), request.extras.get(settingKey))) {
                            edit.putString(settingKey, (String) setting.getValue());
                        }
                    }

                    // The same change is carried into every other queued request whose attribute
                    // still matches, so a later request does not send the old value back.
                    Iterator query = requestQueue.iterator();

                    while (query.hasNext()) {
                        RequestConfig other = (RequestConfig) query.next();
                        if (other != request) {
                            LinkedHashMap parsedParams = null;

                            try {
                                if (other.retryCount == 0 && ("settings".equals(other.key) || "latlng".equals(other.key))) {
                                    parsedParams = SettingsUtils.parseSettingsUrl(other.name);
                                }
                            } catch (Exception ignored) {
                            }

                            Iterator changes = request.parameters.entrySet().iterator();

                            while (changes.hasNext()) {
                                Map.Entry change = (Map.Entry) changes.next();
                                String changeKey = (String) change.getKey();
                                if (Objects.equals(other.attributes.get(changeKey), request.extras.get(changeKey))) {
                                    other.attributes.put(changeKey, change.getValue());
                                    // Only settings requests have their query rewritten; a latlng
                                    // request's query is parsed and re-encoded unchanged.
                                    if (parsedParams != null && "settings".equals(other.key)) {
                                        // Example: a speed change to 100 goes into the query as
                                        // 400, and a bz change to 5 goes in as -5, the same
                                        // encoding buildParams uses.
                                        int paramValue = Integer.parseInt((String) change.getValue());
                                        // the server expects speed offset by 300 and bz with inverted sign
                                        if ("speed".equals(changeKey)) {
                                            paramValue += 300;
                                        } else if ("bz".equals(changeKey)) {
                                            paramValue = -paramValue;
                                        }

                                        parsedParams.put(changeKey, String.valueOf(paramValue));
                                    }
                                }
                            }

                            if (parsedParams != null) {
                                try {
                                    other.name = "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(parsedParams);
                                } catch (UnsupportedEncodingException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        }
                    }

                    // One commit covers every setting written from this response.
                    edit.commit();
                }

                saveCheckpoint(context);
                if (request.callback != null) {
                    // The callback runs only when the request was confirmed.
                    request.callback.run();
                }
            } else {
                // An unconfirmed request leaves its keys at their pending-state values, which
                // finishSync later writes back over preferences.
                syncChanged = true;
            }

            // The server's device schedule is applied whether or not the request was confirmed, as
            // long as the token still matches.
            if (result != null && Objects.equals(request.token, AppPrefs.getInstance(context).getTagToken())) {
                JSONObject device = result.optJSONObject("device");
                if (device != null && device.has("startTime") && device.has("endTime")) {
                    HashMap schedule = ScheduleUtils.buildScheduleMap(device.opt("startTime"), device.opt("endTime"));
                    // The schedule the server returned overrides the pending state's schedule
                    // keys.
                    pendingState.replaceEntries(schedule, schedule.keySet());
                    SharedPreferences.Editor edit = AppPrefs.getInstance(context).getPrefs().edit();
                    HashMap stored = currentSettings(context);
                    Iterator entries = schedule.entrySet().iterator();

                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String entryKey = (String) entry.getKey();
                        Object entryValue = entry.getValue();
                        // Preferences take the server value only if this key has not changed since
                        // the request was queued.
                        if (Objects.equals(stored.get(entryKey), request.attributes.get(entryKey))) {
                            if (entryValue instanceof Integer) {
                                edit.putInt(entryKey, (Integer) entryValue);
                            } else if (entryValue instanceof Boolean) {
                                edit.putBoolean(entryKey, (Boolean) entryValue);
                            } else {
                                edit.putString(entryKey, (String) entryValue);
                            }
                        }

                        Iterator queued = requestQueue.iterator();

                        while (queued.hasNext()) {
                            RequestConfig other = (RequestConfig) queued.next();
                            // Queued requests still holding the old value are moved to the
                            // server's value, so their own later comparisons still match.
                            if (other != request && Objects.equals(other.attributes.get(entryKey), request.attributes.get(entryKey))) {
                                other.attributes.put(entryKey, entryValue);
                            }
                        }
                    }

                    edit.commit();
                }

                saveCheckpoint(context);
            }

            // The head is popped before finishSync and startNext run. The pendingTasks loop needs
            // an empty queue, and startNext must see the next request.
            requestQueue.remove();
            if (request.retryCount != 0) {
                // Reports the outcome for the kind and version this request carried.
                NumberParser.finishRepeatVerification(request.appContext, request.token, request.retryCount, request.lastUpdated, confirmed);
            }

            if (requestQueue.isEmpty()) {
                // The last request closes the session before the listener runs, so the listener
                // sees the final preferences.
                finishSync(context);
            }

            // The listener may enqueue more work; if enqueue already sent the new head, the
            // startNext call below does nothing.
            if (request.listener != null) {
                request.listener.onToggled(confirmed);
            }

            if (!requestQueue.isEmpty()) {
                startNext();
            }

        }
    }

    public static boolean hasPending() {
        // True while a session is open or requests are waiting; finishSync uses it to hold back
        // deferred tasks.
        return pendingState != null || !requestQueue.isEmpty();
    }

    public static void finishSync(Context context) {
        SharedPreferences.Editor edit = AppPrefs.getInstance(context).getPrefs().edit();
        HashMap state = pendingState.snapshot();
        // The comparison is made before any writes, so it shows whether any local value is about
        // to be replaced by the confirmed state.
        boolean unchanged = state.equals(currentSettings(context));

        // Keys absent from the state are removed, and values of types other than Boolean, Integer
        // or String are left as stored.
        for (Object o : settingKeys) {
            String key = (String) o;
            Object value = state.get(key);
            if (value == null) {
                edit.remove(key);
            } else if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                edit.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                edit.putString(key, (String) value);
            }
        }

        // Clearing the state closes the session, so the next enqueue takes a fresh snapshot.
        pendingState = null;
        edit.remove("settings_sync_checkpoint").putLong("settings_sync_revision", System.nanoTime()).commit();
        // Example: if preferences hold kp 5 but the state still holds 3 after a failed request, kp
        // is rewritten to 3 and the toast is shown.
        if (syncChanged && !unchanged) {
            Toast.makeText(context, 2131952277, 0).show();
        }

        syncChanged = false;
        // The location change request is consumed once per session, whether or not it matches.
        StringPair2 locationRequest = LocationChangeHelper.currentRequest;
        LocationChangeHelper.currentRequest = null;
        if (locationRequest != null) {
            String[] location = AppPrefs.getInstance(context).getLocations()[AppPrefs.getInstance(context).getSelectedLocation()];
            // A change is posted only when the selected location still matches the request, with
            // location[2] carried in the TimedToken.
            if (LocationChangeHelper.matches(locationRequest, location)) {
                TimedToken change = new TimedToken(location[2], locationRequest);
                LocationChangeHelper.pendingChange.postValue(change);
            }
        }

        // Deferred tasks are drained in order. A task that starts a new sync stops the loop and
        // leaves the rest for the next finishSync.
        while (!hasPending() && !pendingTasks.isEmpty()) {
            pendingTasks.remove().run();
        }

    }

    public static boolean setRepeatSetting(Context context, int kind, boolean value) {
        // Requires this kind's product to be unlocked and a valid tag token. Otherwise nothing is
        // stored and false is returned.
        if (AuroraWidgetHelper.isProductUnlocked(context, KeyNames.productId(kind)) && FcmRegistrar.isValidToken(AppPrefs.getInstance(context).getTagToken())) {
            SharedPreferences prefs = NumberParser.getRepeatPreferences(context);
            // Versions start at 1 for a kind never set and grow by one per change, so the queue's
            // dedupe and the verification both match the latest change.
            long version = prefs.getLong(NumberParser.repeatKey(kind, "version"), 0L) + 1L;
            // The pending value is committed before the request is queued, so fetchSettings can
            // resend it if this request never completes.
            prefs.edit().putBoolean(NumberParser.repeatKey(kind, "pending"), value).putLong(NumberParser.repeatKey(kind, "version"), version).putLong("repeat_preferences_revision", System.nanoTime()).commit();
            enqueueSetting(context, kind, value, version);
            return true;
        } else {
            return false;
        }
    }

    public static LinkedHashMap buildParams(Context mContext) {
        String mTagToken = AppPrefs.getInstance(mContext).getTagToken();
        // Indexes 0 to 6 of this array are sent as ovation, ovationType, kp, speed, bz, density
        // and bt.
        String[] mOvationSettings = AppPrefs.getInstance(mContext).getOvationSettings();
        String[] mLocation = AppPrefs.getInstance(mContext).getLocations()[AppPrefs.getInstance(mContext).getSelectedLocation()];
        LinkedHashMap<String, String> mRequestParameters = new LinkedHashMap<>();

        mRequestParameters.put("android", "1");
        mRequestParameters.put("token", mTagToken);
        mRequestParameters.put("version", "3.4");
        // Example: three stored locations send 2, and no locations send 0.
        mRequestParameters.put("locations", String.valueOf(Math.max(0, AppPrefs.getInstance(mContext).getLocations().length - 1)));
        mRequestParameters.put("ovation", mOvationSettings[0]);
        mRequestParameters.put("ovationType", mOvationSettings[1]);
        mRequestParameters.put("kp", mOvationSettings[2]);
        // Example: a stored speed of 200 is sent as 500, and a stored bz of 3 is sent as -3.
        mRequestParameters.put("speed", String.valueOf(Integer.parseInt(mOvationSettings[3]) + 300));
        mRequestParameters.put("bz", String.valueOf(Integer.parseInt(mOvationSettings[4]) * -1));
        mRequestParameters.put("density", mOvationSettings[5]);
        mRequestParameters.put("bt", mOvationSettings[6]);
        mRequestParameters.put("disabledOvation", String.valueOf(AppPrefs.getInstance(mContext).getBooleanPref("OvationChecked")));
        mRequestParameters.put("disabledKp", String.valueOf(AppPrefs.getInstance(mContext).getBooleanPref("KpChecked")));
        mRequestParameters.put("disabledSolar", String.valueOf(AppPrefs.getInstance(mContext).getBooleanPref("SolarChecked")));
        mRequestParameters.put("weekly_outlook", AppPrefs.getInstance(mContext).isWeeklyOutlookEnabled() ? "1" : "0");
        mRequestParameters.put("unlockOvation", AuroraWidgetHelper.unlockStatus(mContext, "com.example.app.ovation"));
        mRequestParameters.put("unlockKp", AuroraWidgetHelper.unlockStatus(mContext, "com.example.app.kp"));
        mRequestParameters.put("unlockSolar", AuroraWidgetHelper.unlockStatus(mContext, "com.example.app.solar"));
        mRequestParameters.put("unlockAll", AuroraWidgetHelper.unlockStatus(mContext, "com.example.app.all"));
        TimeRange4 currentSchedule = ScheduleUtils.loadSchedule(mContext);
        // Times are sent only when a schedule is stored.
        if (currentSchedule != null) {
            mRequestParameters.put("startTime", String.valueOf(currentSchedule.start));
            mRequestParameters.put("endTime", String.valueOf(currentSchedule.end));
        }

        NumberParser.putRepeatFlags(mContext, mRequestParameters);
        // The coordinates are the first two entries of the selected location.
        mRequestParameters.put("lat", mLocation[0]);
        mRequestParameters.put("lon", mLocation[1]);
        return mRequestParameters;
    }

    public static void startNext() {
        // Only the head is ever sent. The enabled flag marks it as sent, so later calls wait for
        // its response instead of resending.
        final RequestConfig request = requestQueue.peek();
        if (request != null) {
            String requestType = request.key;
            if (!request.enabled) {
                request.enabled = true;

                Context context = request.appContext;
                String tagToken = AppPrefs.getInstance(context).getTagToken();

                try {
                    LinkedHashMap parameters = SettingsUtils.parseSettingsUrl(request.name);
                    // A repeat request queued under an older token is failed at once rather than
                    // sent with the new token.
                    if (request.retryCount != 0 && !Objects.equals(request.token, tagToken)) {
                        onResponse(request, null);
                        return;
                    }

                    // The newest valid token replaces the queued one. request.token then records
                    // the token that actually went out, which onResponse compares.
                    if (FcmRegistrar.isValidToken(tagToken)) {
                        parameters.put("token", tagToken);
                    }

                    request.token = (String) parameters.get("token");
                    // The location count is refreshed, since locations may have changed while the
                    // request waited.
                    parameters.put("locations", String.valueOf(Math.max(0, AppPrefs.getInstance(context).getLocations().length - 1)));
                    if (request.retryCount == 0) {
                        NumberParser.putRepeatFlags(context, parameters);
                    } else {
                        // Repeat requests take the outlook flag from the pending state: 0 only
                        // when the user chose the outlook and it is not on, otherwise 1.
                        HashMap snapshot = pendingState.snapshot();
                        parameters.put("weekly_outlook", Boolean.TRUE.equals(snapshot.get("WeeklyAuroraOutlookUserSelected")) && !Boolean.TRUE.equals(snapshot.get("WeeklyAuroraOutlook")) ? "0" : "1");
                    }

                    if ("time".equals(requestType)) {
                        TimeRange4 t = TimeRange4.fromValues(request.attributes.get("TimeStart"), request.attributes.get("TimeEnd"));
                        // A time request whose stored start or end cannot form a range fails
                        // without a network call.
                        if (t == null) {
                            onResponse(request, null);
                            return;
                        }

                        int start = t.start;
                        int end = t.end;
                        parameters.put("startTime", String.valueOf(start));
                        parameters.put("endTime", String.valueOf(end));
                        // The attributes get the same schedule that is sent, so onResponse's
                        // comparisons use it.
                        request.attributes.putAll(ScheduleUtils.buildScheduleMap(start, end));
                    } else if (!request.sent) {
                        parameters.remove("startTime");
                        parameters.remove("endTime");
                    }

                    // A partial settings request also drops its coordinates, so it sends no
                    // location.
                    if (!request.sent && "settings".equals(requestType)) {
                        parameters.remove("lat");
                        parameters.remove("lon");
                    }

                    // A full fetch rebuilds the schedule, location and pause state from the
                    // pending state, not from the values it was queued with.
                    if (request.sent) {
                        AppPrefs store = AppPrefs.getInstance(context);
                        HashMap state = pendingState.snapshot();
                        TimeRange4 range = null;
                        // defaults when no schedule was stored: 16:00 to 21:00 in minutes
                        if (!Boolean.FALSE.equals(state.get("ScheduleValid"))) {
                            range = TimeRange4.fromValues(state.containsKey("TimeStart") ? state.get("TimeStart") : 960, state.containsKey("TimeEnd") ? state.get("TimeEnd") : 1260);
                        }

                        if (range == null) {
                            parameters.remove("startTime");
                            parameters.remove("endTime");
                        } else {
                            int startTime = range.start;
                            int endTime = range.end;
                            parameters.put("startTime", String.valueOf(startTime));
                            parameters.put("endTime", String.valueOf(endTime));
                            request.attributes.putAll(ScheduleUtils.buildScheduleMap(startTime, endTime));
                        }

                        Object storedLocation = state.get("selected_location");
                        int selectedLocation = storedLocation instanceof Number ? ((Number) storedLocation).intValue() : 0;
                        String[][] locations = store.getLocations();
                        // Example: a stored index of 4 with three locations, or a non-numeric
                        // value, falls back to location 0.
                        if (selectedLocation < 0 || selectedLocation >= locations.length) {
                            selectedLocation = 0;
                        }

                        request.attributes.put("selected_location", selectedLocation);
                        String[] selectedCoordinates = locations[selectedLocation];
                        parameters.put("lat", selectedCoordinates[0]);
                        parameters.put("lon", selectedCoordinates[1]);
                        // alerts_paused in the attributes mirrors the pending state, including
                        // when the key is absent.
                        if (state.containsKey("alerts_paused")) {
                            request.attributes.put("alerts_paused", state.get("alerts_paused"));
                        } else {
                            request.attributes.remove("alerts_paused");
                        }
                    }

                    // Active requests send the enabled flags from the pending state, and a flag
                    // missing there is sent as true.
                    if (request.active) {
                        HashMap state = pendingState.snapshot();
                        String[] checkedKeys = new String[]{"OvationChecked", "KpChecked", "SolarChecked"};
                        String[] disabledKeys = new String[]{"disabledOvation", "disabledKp", "disabledSolar"};

                        for (int index = 0; index < checkedKeys.length; ++index) {
                            parameters.put(disabledKeys[index], String.valueOf(!Boolean.FALSE.equals(state.get(checkedKeys[index]))));
                        }

                        parameters.put("weekly_outlook", Boolean.TRUE.equals(state.get("WeeklyAuroraOutlookUserSelected")) && !Boolean.TRUE.equals(state.get("WeeklyAuroraOutlook")) ? "0" : "1");
                        // These keys are copied into the attributes, or removed, so onResponse
                        // credits exactly what was sent.
                        String[] copiedKeys = new String[]{"OvationChecked", "KpChecked", "SolarChecked", "WeeklyAuroraOutlookUserSelected", "WeeklyAuroraOutlook"};

                        for (String copiedKey : copiedKeys) {
                            if (state.containsKey(copiedKey)) {
                                request.attributes.put(copiedKey, state.get(copiedKey));
                            } else {
                                request.attributes.remove(copiedKey);
                            }
                        }
                    }

                    // Pause data comes from the request's own attributes when the request is
                    // active, otherwise from the pending state.
                    AppUtils.applyPausedAlerts(request.active ? request.attributes : pendingState.snapshot(), parameters);
                    // request.name keeps the exact URL sent; onResponse parses it to decide which
                    // keys the response confirms.
                    request.name = "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(parameters);
                    AsyncTask task = new FetchAsyncTask(new TaskBody(request, 18), 1);
                    task.execute(new String[]{request.name, requestType});
                    return;
                } catch (Exception ignored) {
                }

                // Any failure while preparing the request fails it through onResponse, which pops
                // it and moves on to the next.
                onResponse(request, null);
            }
        }

    }

    public static boolean fetchSettings(Context context, SyncCallback listener) {
        String tagToken = AppPrefs.getInstance(context).getTagToken();
        // A blank token, or the literal string null, counts as no token, so nothing is queued and
        // false is returned.
        if (tagToken != null && !tagToken.trim().isEmpty() && !"null".equals(tagToken)) {
            // Pending repeat flags are requeued with their stored version; enqueueSetting skips
            // any that are already queued.
            for (int kind : TextUtil.values(2)) {
                Boolean pending = NumberParser.getPendingRepeatFlag(context, kind);
                if (pending != null) {
                    enqueueSetting(context, kind, pending, NumberParser.getRepeatPreferences(context).getLong(NumberParser.repeatKey(kind, "version"), 0L));
                }
            }

            try {
                // The full request is flagged as sent, so startNext refills it from the pending
                // state; it carries no callback.
                enqueue(context, "https://service.example/api/android/settings.php?" + SettingsUtils.encodeForm(buildParams(context)), "settings", null, listener, true);
                return true;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        } else {
            return false;
        }
    }

    public static HashMap currentSettings(Context context) {
        // Only sync-owned keys are copied, and absent keys are left out rather than mapped to
        // null, so equality checks can tell missing from present.
        Map all = AppPrefs.getInstance(context).getPrefs().getAll();
        HashMap snapshot = new HashMap<>();

        for (Object settingKey : settingKeys) {
            String key = (String) settingKey;
            if (all.containsKey(key)) {
                snapshot.put(key, all.get(key));
            }
        }

        return snapshot;
    }

    public static void enqueue(Context context, final String url, final String type, final ForecastDialogUpdater callback, SyncCallback listener, boolean sent) {
        // The session snapshot is taken before this request's attributes, so both start from the
        // same preferences.
        initState(context);
        RequestConfig request = new RequestConfig(context, url, type, currentSettings(context), callback);
        request.listener = listener;
        request.sent = sent;
        requestQueue.add(request);
        // A request starts here only if the queue was otherwise empty; otherwise onResponse sends
        // it when its turn comes.
        if (requestQueue.size() == 1) {
            startNext();
        }
    }
}
