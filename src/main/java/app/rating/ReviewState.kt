/*
 * Keeps review-prompt commands in a JSON document persisted to a file, and separately computes
 * aurora alert thresholds from a location's magnetic latitude. The file-backed constructor loads
 * the JSON, and every mutator follows the same cycle: deep-copy the state, edit the copy, write it
 * with saveState, and only then swap it in, so a failed write leaves memory unchanged. Server
 * responses create or re-enable per-token commands, the UI asks for a pending prompt, marks it
 * shown and records a rating, and the rating's payload is queued in an outbox that claimOutbox
 * hands out at most once per launch. The second constructor reuses the same four fields to hold
 * the magnetic latitude and three unmodifiable setting maps.
 */
package app.rating

import app.aurora.AlertPreset
import app.aurora.AnalyticsParams
import app.aurora.AppPrefs
import app.aurora.AppUtils
import app.aurora.AuroraWidgetHelper
import app.aurora.SavedLocation
import app.aurora.SettingKey
import app.aurora.StorageFile

import android.content.Context
import android.os.Handler
import android.os.Looper


import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Collections
import java.util.EnumMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReviewState {
    /**
     * Typed Any? because the two constructors fill these fields with different things: the file
     * store, prefs, launch id and JSON state, or the magnetic latitude and the all, shown and
     * changed setting maps.
     */
    @JvmField val store: Any?
    @JvmField val settingsStore: Any?
    @JvmField val launchId: Any?
    @JvmField var state: Any?

    @Throws(IOException::class, JSONException::class)
    constructor(store: StorageFile, settingsStore: AppPrefs, launchId: String) {
        this.store = store
        this.settingsStore = settingsStore
        this.launchId = launchId
        val file = store.file
        // A read happens if either the base file or its .bak sibling exists; with neither, state
        // starts as an empty JSON object.
        val text = if (!file.baseFile.exists() && !File("${file.baseFile}.bak").exists()) {
            null
        } else {
            String(file.readFully(), StandardCharsets.UTF_8)
        }
        state = if (text == null) JSONObject() else JSONObject(text)
    }

    constructor(settings: SavedLocation, levels: AlertPreset, timeMillis: Long) {
        var magneticLatitude: Double? = null
        if (settings.locationValid) {
            val latitude = settings.latitude
            val longitude = settings.longitude
            if (AppUtils.isValidLatLon(latitude, longitude)) {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT)
                calendar.timeInMillis = timeMillis
                val year = calendar.get(Calendar.YEAR)
                calendar.clear()
                calendar.set(year, Calendar.JANUARY, 1)
                val yearStart = calendar.timeInMillis
                calendar.add(Calendar.YEAR, 1)
                // Fraction of the UTC calendar year elapsed, added to the year; for example,
                // exactly halfway through 2026 gives 2026.5.
                val decimalYear = (timeMillis - yearStart).toDouble() / (calendar.timeInMillis - yearStart) + year
                // Outside 2025.0..2030.0 the coefficients are not evaluated, so magneticLatitude
                // stays null and no KP value or shown/changed entries are produced.
                if (!(decimalYear < 2025.0) && !(decimalYear > 2030.0)) {
                    // Dipole field coefficients (nT), extrapolated linearly from 2025.0
                    val years = decimalYear - 2025.0
                    val g10 = 12.6 * years + -29350.0
                    val g11 = 10.0 * years + -1410.3
                    val h11 = 4545.5 - years * 21.5
                    val latRad = Math.toRadians(latitude)
                    val lonRad = Math.toRadians(longitude)
                    // Geodetic to geocentric latitude on the WGS84 ellipsoid
                    val geocentric = atan2(0.99330562000986 * sin(latRad), cos(latRad))
                    val equatorial = sin(lonRad) * (cos(geocentric) * h11) + cos(lonRad) * (cos(geocentric) * g11)
                    // Takes the arcsine of the dipole field component along the site's geocentric
                    // direction, normalized by the dipole magnitude and clamped to -1..1 so
                    // rounding cannot push asin out of its domain.
                    magneticLatitude = Math.toDegrees(asin(max(-1.0,
                        min(1.0, -(sin(geocentric) * g10 + equatorial) / sqrt(h11 * h11 + (g11 * g11 + g10 * g10))))))
                }
            }
        }
        store = magneticLatitude
        val values = EnumMap<SettingKey, Int?>(SettingKey::class.java)
        values[SettingKey.OVATION] = levels.ovation
        values[SettingKey.SPEED] = levels.speed
        values[SettingKey.DENSITY] = levels.density
        values[SettingKey.BT] = levels.bt
        val power = SettingKey.POWER
        val defaults = settings.values
        // POWER is not taken from the preset; it uses the location's current value, so it never
        // lands in the changed map.
        values[power] = defaults[power] as Int?
        if (store != null) {
            // Kp level visible at this magnetic latitude, kept within 3..7 before and after the offset
            values[SettingKey.KP] = max(3,
                min(7,
                    max(3, min(7, ceil((66.0 - abs(store as Double)) / 2.0).toInt()))
                        + levels.kpOffset))
        }
        val shown = EnumMap<SettingKey, Int?>(SettingKey::class.java)
        val changed = EnumMap<SettingKey, Int?>(SettingKey::class.java)
        if (store != null) {
            for (key in SettingKey.values()) {
                // A key is shown only if its source is both enabled and allowed, and it counts as
                // changed only if it differs from the location's stored value.
                if (settings.enabledSet.contains(key.source)
                    && settings.allowedSet.contains(key.source)
                ) {
                    val value = values[key]!!
                    shown[key] = value
                    if (value != defaults[key] as Int) {
                        changed[key] = value
                    }
                }
            }
        }
        settingsStore = Collections.unmodifiableMap(values)
        launchId = Collections.unmodifiableMap(shown)
        state = Collections.unmodifiableMap(changed)
    }

    val lastAnsweredAt: Long
    @Synchronized @Throws(JSONException::class) get() {
        // Latest answeredAt among completed system-kind commands, or -1 when there is no commands
        // object or no such command.
        val commands = (state as JSONObject).optJSONObject("commands") ?: return -1L
        var lastAnsweredAt = -1L
        for (id in commands.keys()) {
            val command = commands.getJSONObject(id)
            if ("system" == command.optString("kind") && command.optBoolean("completed")) {
                lastAnsweredAt = max(lastAnsweredAt, command.optLong("answeredAt", -1L))
            }
        }
        return lastAnsweredAt
    }

    @Synchronized
    @Throws(JSONException::class)
    fun getPendingPrompt(token: String): JSONObject? {
        // Only one prompt per launch: once markPromptShown or recordRating has stamped
        // promptLaunch with this launch, nothing more is offered.
        if (launchId == (state as JSONObject).optString("promptLaunch")) {
            return null
        }
        val commands = (state as JSONObject).optJSONObject("commands") ?: return null
        // System commands are scanned before custom ones, so a matching system prompt takes
        // priority.
        for (kind in arrayOf("system", "custom")) {
            for (id in commands.keys()) {
                val command = commands.getJSONObject(id)
                if (token == command.getString("token")
                    && kind == command.getString("kind")
                    && command.optBoolean("enabled")
                    && !command.optBoolean("completed")
                    && (command.optInt("mode") != 2
                            || launchId != command.getString("receivedLaunch")
                            && AppPrefs.currentDate() > command.getString("receivedDay"))
                    && AppPrefs.currentDate() != command.optString("shownDay")
                ) {
                    // Returns a copy, so the caller's edits cannot reach the stored state.
                    return JSONObject(command.toString())
                }
            }
        }
        return null
    }

    @Synchronized
    @Throws(JSONException::class)
    fun getCommand(id: String): JSONObject? {
        // Looks the command up by its digest key and returns a detached copy, or null if it is
        // absent.
        val command = getOrCreateObject(state as JSONObject, "commands").optJSONObject(id)
        return if (command == null) null else JSONObject(command.toString())
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun tryConsumeDailyGet(): Boolean {
        val next = copyState()
        val today = AppPrefs.currentDate()
        val getDays = getOrCreateObject(next, "getDays")
        // The per-day count in getDays wins; without one, the top-level getCount is used only if
        // getDay is today. Example: getDay is today and getCount is 4, so used is 4 and 5 is
        // stored.
        val used = getDays.optInt(
            today,
            if (today == next.optString("getDay")) next.optInt("getCount") else 0
        )
        // Caps gets at 10 per day, and a refusal writes nothing.
        if (used >= 10) {
            return false
        }
        getDays.put(today, used + 1)
        saveState(next)
        return true
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun tryConsumePost(): Boolean {
        val next = copyState()
        val newPosts = JSONArray()
        val posts = next.optJSONArray("posts")
        val now = System.currentTimeMillis()
        if (posts != null) {
            for (i in 0 until posts.length()) {
                val postedAt = posts.getLong(i)
                // Sliding 24-hour window: only timestamps newer than now minus one day are kept,
                // so at most 10 posts fit in any 24 hours.
                if (postedAt > now - DAY_MILLIS) {
                    newPosts.put(postedAt)
                }
            }
        }
        if (newPosts.length() >= 10) {
            // A refusal returns before saving, so the pruned list is not persisted.
            return false
        }
        newPosts.put(now)
        next.put("posts", newPosts)
        saveState(next)
        return true
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun claimOutbox(): LinkedHashMap<String, JSONObject> {
        val next = copyState()
        val outbox = getOrCreateObject(next, "outbox")
        val pending = LinkedHashMap<String, JSONObject>()
        for (digest in outbox.keys()) {
            val entry = outbox.getJSONObject(digest)
            // Each outbox entry is handed out at most once per launch; stamping attemptLaunch and
            // saving makes a later claim in the same launch skip it.
            if (launchId == entry.optString("attemptLaunch")) {
                continue
            }
            entry.put("attemptLaunch", launchId)
            // The LinkedHashMap keeps the outbox's key order, and each payload is copied so
            // callers cannot alter the saved entry.
            pending[digest] = JSONObject(entry.getJSONObject("payload").toString())
        }
        if (pending.isNotEmpty()) {
            // Saves only when something was claimed, so an empty or fully claimed outbox causes no
            // write.
            saveState(next)
        }
        return pending
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun applyServerResponse(code: Int, body: String, token: String) {
        if (!isSuccessResponse(code, body)) {
            return
        }
        val rawData = JSONObject(body).opt("data")
        // data must be a JSON object or explicit null; a null data leaves both modes 0, so the
        // loop only disables this token's commands.
        if (rawData != JSONObject.NULL && rawData !is JSONObject) {
            return
        }
        var data = rawData as? JSONObject
        var commandId: String? = null
        var customMode: Int = 0
        var systemMode: Int = 0
        if (data != null) {
            if ("android" != data.opt("platform") || token != data.opt("token")) {
                return
            }
            // These parsers throw JSONException on bad values, which aborts the call before any
            // state is copied or saved.
            commandId = parseCommandId(data.opt("id"))
            customMode = parseMode(data.opt("need_show_review"))
            systemMode = parseMode(data.opt("need_show_sys_review"))
        }

        val next = copyState()
        val commands = getOrCreateObject(next, "commands")
        for (kind in arrayOf("system", "custom")) {
            val mode = if ("system" == kind) systemMode else customMode
            // Stays null only when data was null, and then mode is 0, so the key is never used.
            val key = if (commandId == null) null else digestKey(token, kind, commandId)
            for (id in commands.keys()) {
                val command = commands.getJSONObject(id)
                // Every existing command for this token and kind is disabled first, so only the
                // command named in this response ends up enabled.
                if (token == command.getString("token") && kind == command.getString("kind")) {
                    command.put("enabled", false)
                }
            }
            if (mode == 0) {
                continue
            }
            var command = commands.optJSONObject(key)
            if (command == null) {
                command = JSONObject()
                    .put("key", key)
                    .put("token", token)
                    .put("kind", kind)
                    .put("id", commandId)
                commands.put(key, command)
            }
            // A new command reads as mode -1, so it always gets received stamps; an unchanged mode
            // keeps its original receivedDay and launch, which mode-2 timing in getPendingPrompt
            // depends on.
            if (command.optInt("mode", -1) != mode) {
                command.put("receivedAt", System.currentTimeMillis())
                    .put("receivedDay", AppPrefs.currentDate())
                    .put("receivedLaunch", launchId)
                if (AuroraWidgetHelper.active) {
                    val event = AnalyticsParams.buildReviewCommand(
                        if ("custom" == kind) "need_review" else "need_sys_review",
                        mode,
                        commandId,
                        System.currentTimeMillis()
                    )
                    // The analytics event is stored under its event_id, so building an event with
                    // the same id overwrites the earlier receipt.
                    getOrCreateObject(next, "analyticsReceipts")
                        .put(event.getJSONObject("event").getString("event_id"), event)
                }
            }
            command.put("mode", mode).put("enabled", true)
        }
        // Saves even when no command was added, so the disables above are persisted.
        saveState(next)
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun markStoreOpened(digest: String): Boolean {
        val next = copyState()
        val command = getOrCreateObject(next, "commands").optJSONObject(digest)
        // Returns true only once, for a completed command rated 4 or higher; system commands carry
        // no rating and read as 0.
        if (command == null
            || !command.optBoolean("completed")
            || command.optInt("rating") < 4
            || command.optBoolean("storeOpened")
        ) {
            return false
        }
        command.put("storeOpened", true)
        saveState(next)
        return true
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun markPromptShown(digest: String): Boolean {
        val next = copyState()
        val command = getOrCreateObject(next, "commands").optJSONObject(digest)
        if (command == null
            || command.optBoolean("completed")
            || launchId == next.optString("promptLaunch")
        ) {
            return false
        }
        // shownDay makes getPendingPrompt skip this command for the rest of the day, and
        // promptLaunch blocks other prompts this launch.
        command.put("shownDay", AppPrefs.currentDate())
        next.put("promptLaunch", launchId)
        saveState(next)
        return true
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun recordRating(digest: String, rating: Int?): Boolean {
        val next = copyState()
        val command = getOrCreateObject(next, "commands").optJSONObject(digest)
        if (command == null || command.optBoolean("completed")) {
            return false
        }
        val custom = "custom" == command.getString("kind")
        // A custom command needs a rating from 0 to 5, and a system command must have none.
        if (custom && (rating == null || rating < 0 || rating > 5) || !custom && rating != null) {
            return false
        }
        // Yields field names such as app_get_review and need_show_review for custom, and
        // app_get_sys_review for system.
        val prefix = if (custom) "review" else "sys_review"
        val payload = JSONObject()
            .put("platform", "android")
            .put("token", command.getString("token"))
            .put("record_id", command.getString("id").toLong())
            .put("app_get_$prefix", 1)
            .put("need_show_$prefix", 0)
        if (custom) {
            payload.put("rating", rating!!)
        }
        // The outbox is keyed by the same digest as the command, so claimOutbox returns it under
        // that key.
        getOrCreateObject(next, "outbox")
            .put(digest, JSONObject().put("payload", payload))
        command.put("completed", true).put("answeredAt", System.currentTimeMillis())
        if (custom) {
            command.put("rating", rating!!)
        }
        next.put("promptLaunch", launchId)
        saveState(next)
        return true
    }

    @Throws(JSONException::class)
    fun copyState(): JSONObject {
        // Deep copy through serialization, so edits to the copy never touch state until saveState
        // replaces it.
        return JSONObject((state as JSONObject).toString())
    }

    @Throws(IOException::class)
    fun saveState(next: JSONObject) {
        val text = next.toString()
        val file = (store as StorageFile).file
        var stream: FileOutputStream? = null
        try {
            stream = file.startWrite()
            stream.write(text.toByteArray(StandardCharsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Exception) {
            if (stream != null) {
                file.failWrite(stream)
            }
            throw e
        }
        // State is replaced only after finishWrite returns; on any exception the stream is passed
        // to failWrite and the error is rethrown with state untouched.
        state = next
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24 * 60 * 60_000L

        @JvmStatic
        @Throws(JSONException::class)
        fun parseCommandId(value: Any?): String {
            // Accepts a decimal string of 1 to 19 digits with no leading zero, or a positive
            // non-floating Number. Example: 42 gives "42", while "0123" and 4.0 throw.
            if ((value is String && value.matches(Regex("[1-9][0-9]{0,18}")))
                || value is Number && value !is Double && value !is Float && value.toLong() > 0
            ) {
                return value.toString()
            }
            throw JSONException("Invalid command ID")
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parseMode(value: Any?): Int {
            // Accepts only 0, 1 or 2, as a number or a string; booleans, null, JSONObject.NULL
            // ("null") and 2.0 ("2.0") throw.
            if (value is Boolean || value == null || !value.toString().matches(Regex("[012]"))) {
                throw JSONException("Invalid mode")
            }
            return value.toString().toInt()
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun digestKey(token: String, kind: String, id: String): String {
            // SHA-256 over the JSON array text ["android", token, kind, id], rendered as 64
            // lowercase hex characters. JSON quoting keeps the field boundaries unambiguous.
            return MessageDigest.getInstance("SHA-256")
                .digest(JSONArray().put("android").put(token).put(kind).put(id)
                    .toString().toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getOrCreateObject(object_: JSONObject, key: String): JSONObject {
            // Returns the existing nested object, or inserts a new empty one; any non-object value
            // under the key is replaced.
            return object_.optJSONObject(key) ?: JSONObject().also { object_.put(key, it) }
        }

        @JvmStatic
        fun isSuccessResponse(code: Int, body: String): Boolean {
            return code in 200..299 && try {
                // Success needs a 2xx code and a top-level success equal to Boolean true; a body
                // that does not parse counts as failure.
                true == JSONObject(body).opt("success")
            } catch (_: Exception) {
                false
            }
        }
    }
}
