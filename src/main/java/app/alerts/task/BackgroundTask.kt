/*
 * Runs one of several unrelated jobs chosen by an integer kind, casting the untyped slots owner,
 * arg and extra to whatever that kind expects. The jobs are: saving a custom background image,
 * finishing a map tile load, refreshing home-screen widget data, finishing location, analytics,
 * billing and saved-location results, and building the release notes screen. Several jobs hand
 * their outcome back by posting a callback to a handler instead of returning it. A kind paired
 * with the wrong argument types fails with a ClassCastException when run is called, not when the
 * task is constructed.
 */
package app.alerts.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import app.aurora.AlertsFragment
import app.aurora.AppBackground
import app.aurora.AppPrefs
import app.aurora.AppUtils
import app.aurora.AuroraWidgetHelper
import app.aurora.ReportSubmitter
import app.aurora.BillingManager
import app.aurora.ItemGroup
import app.aurora.ReviewStoreRunnable
import app.aurora.LocationStore
import app.aurora.WhatsNewClickListener
import app.aurora.HttpClient
import app.aurora.ImageSource
import app.aurora.InfoFragment
import app.aurora.KpForecast
import app.aurora.KpSnapshot
import app.aurora.LocationUpdateListener
import app.aurora.GpsLocationListener
import app.aurora.GpsLocationTracker
import app.aurora.NumberParser
import app.aurora.ParsedList
import app.aurora.PurchaseState
import app.aurora.CancellableRequest
import app.aurora.ReceiptRequest
import app.aurora.RequestManager
import app.aurora.OptionGroup
import app.aurora.SaveClickListener
import app.aurora.ResultInfo
import app.aurora.DeferredCallback
import app.aurora.FragmentCallbacks
import app.aurora.SettingsUtils
import app.aurora.TaskState
import app.aurora.TileMapView
import app.aurora.WidgetLocation
import app.dispatch.ApiClient
import app.rating.VerificationClient
import app.prefs.MultiRoleHolder
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.welvabex.auroraalerts.AuroraWidgetJob
import app.dispatch.DispatchRunnable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.UUID
import app.rating.ReviewState
import app.constraints.TaskRunnable

/**
 * kind selects the branch in run. owner, arg and extra have no fixed type and are cast per branch,
 * so each creator must pass exactly the objects its kind expects.
 */
class BackgroundTask(
    val kind: Int,
    val owner: Any?,
    val arg: Any?,
    val extra: Any?,
) : Runnable {

    /**
     * Billing-result form: fixes kind 10, with the billing manager as owner, the result as arg and
     * the purchase list as extra.
     */
    constructor(billing: BillingManager, result: BillingResult, purchases: List<*>?) : this(10, billing, result, purchases)

    /**
     * The argument order differs from the primary constructor: the second parameter lands in extra
     * and the third in arg, so callers pass (owner, extra, arg, kind).
     */
    constructor(owner: Any?, extra: Any?, arg: String?, kind: Int) : this(kind, owner, arg, extra)

    /**
     * Drops one waiter from a receipt request and, when none remain, cancels the whole request.
     * The removal, the emptiness check and the cancellation all run under the manager's lock, so
     * code that locks on the same manager sees them as one step.
     */
    private fun removeAndNotifyEmpty() {
        val verifier = owner as RequestManager
        val request = arg as ReceiptRequest
        val key = extra
        synchronized(verifier) {
            val pending = request.waiters as LinkedHashMap<Any?, Any?>
            pending.remove(key)
            if (pending.isEmpty()) {
                // The flag is set before the sub-requests are cancelled, so it is already true
                // while each cancel call runs.
                request.cancelled = true
                val callbacks = request.pending as Collection<*>
                for (callback in callbacks) {
                    (callback as CancellableRequest).cancel()
                }
                // Clears the manager's current request only if it is still this one; a different
                // request stored there is left untouched.
                if (verifier.requestState === request) {
                    verifier.requestState = null
                }
            }
        }
    }

    /**
     * Deletes an outbox entry once the server response counts as a success; any other response
     * leaves the entry in the outbox.
     */
    private fun removeOutboxEntry() {
        val client = owner as ReportSubmitter
        val entry = arg as Map.Entry<*, *>
        val result = extra as ResultInfo
        try {
            val store = client.analyticsStore
            val key = entry.key as String
            val code = result.code
            val message = result.message
            // The copy, remove and save form one read-modify-write under the store's lock, so
            // other code locking on the same store cannot interleave with it.
            synchronized(store) {
                if (ReviewState.isSuccessResponse(code, message)) {
                    val state = store.copyState()
                    ReviewState.getOrCreateObject(state, "outbox").remove(key)
                    store.saveState(state)
                    // Returns from inside the lock once saved. Any exception, including a failed
                    // cast of the key, is swallowed and the entry stays.
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Removes the saved location whose string array matches arg, then reports through the callback
     * whether anything was removed.
     */
    private fun removeSavedEntry() {
        val context = owner as Context
        val entry = arg as Array<String>
        val callback = extra as ApiClient
        var removed = false
        // The lock covers the whole read, filter and save, so two removals running through here
        // cannot both save from the same old list.
        synchronized(LocationStore.lock) {
            try {
                AppPrefs.getInstance(context)
                val version = LocationStore.countSavedLocations(AppPrefs.getPrefs())
                LocationStore.resolveFreeLimit(AppPrefs.getPrefs(), version, context)
                val current = AppPrefs.getLocations()
                // index 0 is never removed
                var index = -1
                for (i in 1 until current.size) {
                    // Arrays.equals compares element by element, so a separate copy with equal
                    // contents matches, not only the same array instance.
                    if (Arrays.equals(current[i], entry)) {
                        index = i
                        break
                    }
                }
                // index stays -1 when nothing matches, and then nothing is saved.
                if (index >= 1) {
                    val updated = arrayOfNulls<Array<String>>(current.size - 1)
                    var write = 0
                    for (read in current.indices) {
                        if (read != index) {
                            updated[write] = current[read]
                            write++
                        }
                    }
                    // Keeps the selection on the same location after the shift. With locations 0
                    // to 3 and index 2 removed, selected 3 becomes 2, selected 2 (the removed one)
                    // falls back to 0, and selected 1 stays 1.
                    var selected = AppPrefs.getSelectedLocation()
                    if (index < selected) {
                        selected--
                    } else if (index == selected) {
                        selected = 0
                    }
                    LocationStore.saveLocations(context, updated, selected)
                    removed = true
                }
            } catch (e: Exception) {
            }
        }
        // Runs after the lock whether or not a match was found or an exception was caught, so the
        // callback also hears about a missed removal, with false.
        LocationStore.mainHandler.post(DeferredCallback(callback, removed, 4))
    }

    /**
     * Rebuilds the release notes screen. It adds a hero card, the newest release shown in full,
     * one collapsible card per older release, and a closing note.
     */
    private fun populateReleaseCards() {
        val fragment = owner as InfoFragment

        // arg is the view this load started for. If the fragment's view has been replaced since
        // then, the result is dropped rather than drawn into a different view.
        if (fragment.view !== arg as View?) return

        // A null list means there is nothing to show, and the content is replaced by a single
        // message.
        val updates = extra as ParsedList?
        if (updates == null) {
            fragment.contentLayout.removeAllViews()
            fragment.contentLayout.addView(
                fragment.createText(
                    fragment.getString(2131952388),
                    15,
                    -5258022,
                    false
                )
            )
            return
        }

        fragment.contentLayout.removeAllViews()

        val hero = fragment.createColumn()
        hero.setPadding(fragment.dp(20), fragment.dp(21), fragment.dp(20), fragment.dp(20))
        // Two layers share the same corner radius: a diagonal gradient with a border, and above it
        // a radial glow centred near the top-right corner. The shared radius keeps the glow inside
        // the rounded shape.
        hero.background = LayerDrawable(
            arrayOf<Drawable>(
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(-419027136, -318368475)
                ).apply {
                    cornerRadius = fragment.dp(23).toFloat()
                    setStroke(fragment.dp(1), -1675001170)
                },
                GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(1227675812, 2939044)
                ).apply {
                    gradientType = GradientDrawable.RADIAL_GRADIENT
                    setGradientCenter(0.95f, 0.05f)
                    gradientRadius = fragment.dp(180).toFloat()
                    cornerRadius = fragment.dp(23).toFloat()
                }
            )
        )

        val eyebrow = fragment.createText(
            "\u25cf  " + fragment.getString(2131952386),
            11,
            -11146538,
            true
        ).apply {
            letterSpacing = 0.09f
            setPadding(fragment.dp(11), fragment.dp(8), fragment.dp(11), fragment.dp(8))
            background = fragment.roundedBox(437303715, 1966067646, 9)
        }
        hero.addView(eyebrow, LinearLayout.LayoutParams(-2, -2))

        val title = fragment.createText(
            fragment.getString(2131952383),
            26,
            -459777,
            true
        ).apply {
            setLineSpacing(0f, 1.02f)
        }
        hero.addView(title, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = fragment.dp(18)
            bottomMargin = fragment.dp(10)
        })

        val subtitle = fragment.createText(
            fragment.getString(2131952382),
            13,
            -5258022,
            false
        ).apply {
            setLineSpacing(fragment.dp(2).toFloat(), 1.12f)
        }
        hero.addView(subtitle)

        val whatsNew = fragment.createText(
            "\u2606  " + fragment.getString(2131952385),
            14,
            -11079972,
            true
        ).apply {
            id = 2131362792
            gravity = 17
            minHeight = fragment.dp(48)
            setPadding(fragment.dp(15), fragment.dp(11), fragment.dp(15), fragment.dp(11))
            background = fragment.roundedBox(1963734332, -11475246, 11)
            setOnClickListener(WhatsNewClickListener(fragment, 1))
            isFocusable = true
        }
        hero.addView(
            whatsNew,
            LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = fragment.dp(15)
            }
        )
        fragment.addWithMargins(hero, 0, 0)

        // Entry 0 is shown as the current release and must exist; entries from 1 onward are
        // treated as older releases.
        val releases = updates.entries
        val latest = releases[0] as OptionGroup
        val latestGroups = latest.options as List<ItemGroup>
        // The plural string takes the change count twice, once to pick the quantity form and once
        // as the format argument. For two groups of 3 and 4 items it gets 7 both times.
        fragment.addHeader(
            fragment.getString(2131952389, latest.label),
            fragment.resources.getQuantityString(
                2131820550,
                latestGroups.sumOf { it.items.size },
                latestGroups.sumOf { it.items.size }
            )
        )

        val latestKicker = fragment.createText(
            "\u25cf " + fragment.getString(2131952381),
            11,
            -10817074,
            true
        ).apply {
            letterSpacing = 0.09f
            setPadding(fragment.dp(4), 0, 0, 0)
        }
        fragment.addWithMargins(latestKicker, 0, 11)

        for (group in latestGroups) {
            fragment.addWithMargins(fragment.createAlertCard(group, true), 0, 12)
        }

        if (releases.size > 1) {
            fragment.addHeader(
                fragment.getString(2131952380),
                fragment.getString(2131952384)
            )

            // Set only once per fragment, to the label of the release right after the newest, so
            // that release starts expanded. Later rebuilds reuse the existing set unchanged.
            if (fragment.expandedSections == null) {
                fragment.expandedSections = HashSet(Collections.singleton((releases[1] as OptionGroup).label))
            }

            for (i in 1 until releases.size) {
                val group = releases[i] as OptionGroup
                val release = fragment.createColumn().apply {
                    background = fragment.roundedBox(-653255379, 2052419975, 18)
                }

                val header = LinearLayout(fragment.requireContext()).apply {
                    gravity = 16
                    setPadding(fragment.dp(17), fragment.dp(17), fragment.dp(17), fragment.dp(17))
                    tag = "release-" + group.label
                    isFocusable = true
                }
                // patch releases list their changes flat instead of grouped
                val compact = group.enabled
                // Compact releases get a different icon, matching their flat layout below.
                val burst = fragment.createText(
                    if (compact) "\u21bb" else "\u2727",
                    18,
                    -5256996,
                    false
                )
                header.addView(
                    burst.apply {
                        gravity = 17
                        background = fragment.roundedBox(-1977204648, 1583581346, 11)
                    },
                    LinearLayout.LayoutParams(fragment.dp(37), fragment.dp(37))
                )

                val version = group.label
                val categories = group.options as List<ItemGroup>
                header.addView(
                    fragment.createColumn().apply {
                        addView(
                            fragment.createText(
                                fragment.getString(2131952389, version),
                                16,
                                -459777,
                                true
                            )
                        )
                        // Summed across all categories, the same way as the count for the newest
                        // release.
                        val changeCount = categories.sumOf { it.items.size }
                        addView(
                            fragment.createText(
                                fragment.resources.getQuantityString(
                                    2131820550,
                                    changeCount,
                                    changeCount
                                ),
                                11,
                                -7757383,
                                false
                            ).apply {
                                setPadding(0, fragment.dp(3), 0, 0)
                            }
                        )
                    },
                    LinearLayout.LayoutParams(0, -2, 1f).apply {
                        marginStart = fragment.dp(12)
                    }
                )

                val chevron = fragment.createText("\u2304", 22, -5585182, false)
                header.addView(chevron)

                release.addView(header)
                val changes = fragment.createColumn().apply {
                    tag = "changes-" + version
                    setPadding(fragment.dp(13), 0, fragment.dp(13), fragment.dp(9))
                }
                // Compact releases flatten every category into divider-separated bullet rows; the
                // others get one card per category with a bottom margin.
                for (category in categories) {
                    if (compact) {
                        for (item in category.items as List<*>) {
                            changes.addView(fragment.createDivider())
                            changes.addView(fragment.createBulletRow(item as String, false))
                        }
                    } else {
                        changes.addView(
                            fragment.createAlertCard(category, false),
                            LinearLayout.LayoutParams(-1, -2).apply {
                                bottomMargin = fragment.dp(12)
                            }
                        )
                    }
                }
                // Visibility and chevron rotation are read from the shared set on every rebuild. A
                // release that is in the set shows its changes, with the chevron turned 180
                // degrees.
                val releaseOpen = fragment.expandedSections.contains(version)
                changes.visibility = if (releaseOpen) View.VISIBLE else View.GONE
                chevron.rotation = if (releaseOpen) 180f else 0f
                release.addView(changes)
                // The listener is handed the change list, chevron and header built here, the same
                // views whose state was just set from the set.
                header.setOnClickListener(SaveClickListener(fragment, changes, group, chevron, header, 1))
                fragment.addWithMargins(release, 8, 12)
            }
        } else if (fragment.expandedSections == null) {
            fragment.expandedSections = HashSet<String>()
        }

        val privacy = fragment.createText(
            fragment.getString(2131952379),
            12,
            -10254681,
            false
        ).apply {
            gravity = 17
        }
        fragment.addWithMargins(privacy, 27, 10)
        // Posted to the scroll view's queue, so it runs on a later pass after this method has
        // finished adding views.
        fragment.scrollView.post(DispatchRunnable(fragment, 19))
    }

    /**
     * Dispatches on kind; a kind not listed here does nothing.
     */
    override fun run() {
        when (kind) {
            1 -> {
                val context = owner as Context
                val uri = arg as Uri
                val onChanged = extra as FragmentCallbacks
                // A random name for each save means the new image never overwrites the file
                // currently in use. The old file is deleted only after the preferences point at
                // the new one.
                val file = File(context.filesDir, "background-" + UUID.randomUUID() + ".png")
                val savedSuccessfully = try {
                    val bitmap = AppBackground.decodeBitmap(ImageSource(1, context, uri))
                    FileOutputStream(file).use { output ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                            throw IOException("Unable to save image")
                        }
                    }
                    // Read before the preferences are overwritten, so the old file name is still
                    // known for the deletion below.
                    val previousFileName = context.getSharedPreferences("FCMSharedPref", 0)
                        .getString("app_background_image", "")!!
                    AppBackground.backgroundBitmap = bitmap
                    AppBackground.backgroundImageUrl = file.name
                    context.getSharedPreferences("FCMSharedPref", 0).edit()
                        .putString("app_background_image", file.name)
                        .putString("app_background", "image")
                        .apply()
                    // The old file is deleted only if it has the generated prefix and is not the
                    // file just written. With old value background-a.png and new background-b.png,
                    // background-a.png is removed, while a value without the prefix is never
                    // treated as a file.
                    if (previousFileName.startsWith("background-") && previousFileName != file.name) {
                        File(context.filesDir, previousFileName).delete()
                    }
                    true
                } catch (e: IOException) {
                    file.delete()
                    false
                } catch (e: RuntimeException) {
                    file.delete()
                    false
                } catch (e: OutOfMemoryError) {
                    // Decoding a large image can exhaust memory, so OutOfMemoryError is caught as
                    // well. Each failure path deletes the partial file and yields false.
                    file.delete()
                    false
                }
                // The outcome is posted to the handler whether or not the save worked.
                AppBackground.mainHandler.post(DeferredCallback(onChanged, savedSuccessfully, 0))
            }
            2 -> {
                // Completes one tile fetch: arg is the tile key and extra is the bitmap, or null
                // when the fetch failed.
                val view = owner as TileMapView
                val key = arg as String
                // Removed from the in-flight set before the paused check, so the key is cleared
                // even when the result is discarded.
                view.fetching.remove(key)
                if (!view.paused) {
                    val bitmap = extra as Bitmap?
                    if (bitmap != null) {
                        view.tileCache.put(key, bitmap)
                    } else {
                        val failedTileTimes = view.retryAfter
                        // The failure map is wiped once it holds more than 256 keys. This bounds
                        // its size, but it forgets every failure time at once.
                        if (failedTileTimes.size > 256) {
                            failedTileTimes.clear()
                        }
                        failedTileTimes.put(key, System.currentTimeMillis())
                    }
                    // Redraws so a cached tile or a recorded failure takes effect on screen.
                    view.invalidate()
                }
            }
            3 -> {
                // Refreshes widget data in three stages keyed by each widget's provider index: 1
                // or below for aurora, 2 for night, 3 for solar wind. needsRetry[0] receives
                // whether the fetches counted for the stages that finished failed.
                val job = owner as AuroraWidgetJob
                val needsRetry = arg as BooleanArray
                val handle = extra as TaskState
                val applicationContext = job.applicationContext
                // Before each save the stages check cancellation.isActive(), and once it is false
                // they stop without saving.
                val cancellation = ApiClient(handle, 4)

                // Keyed by formatted coordinates, so several widgets at the same place share one
                // set of fetches.
                val auroraLocations = LinkedHashMap<String, WidgetLocation>()
                for (widgetId in AuroraWidgetHelper.getAllWidgetIds(applicationContext)) {
                    if (AuroraWidgetHelper.getProviderIndex(applicationContext, widgetId) <= 1) {
                        val location = WidgetLocation.load(applicationContext, widgetId)
                        if (location.active) {
                            auroraLocations[location.formatCoordinates()] = location
                        }
                    }
                }
                var hasAurora = false
                for (widgetId in AuroraWidgetHelper.getAllWidgetIds(applicationContext)) {
                    if (AuroraWidgetHelper.getProviderIndex(applicationContext, widgetId) <= 1) {
                        hasAurora = true
                    }
                }

                // aurora widgets: Kp, then ovation and cloud cover per location;
                // a cancelled job reports no failure
                val auroraFailed = run aurora@{
                    if (!hasAurora) return@aurora false
                    val locations = LinkedHashMap<String, WidgetLocation>()
                    for (location in auroraLocations.values) {
                        if (location.active) {
                            locations[location.formatCoordinates()] = location
                        }
                    }
                    if (!cancellation.isActive()) return@aurora false
                    // Loaded before fetching, so a failed fetch leaves the previous Kp value and
                    // time in the cache.
                    val global = SettingsUtils.loadKpCache(applicationContext)
                    val kpFailed = try {
                        val text = AppUtils.fetchUrl("https://forecast.example/kp.txt", "kp")
                        val now = System.currentTimeMillis()
                        // Takes the first field of the parsed feed and parses it as a number in
                        // the range 0 to 9.
                        val value = NumberParser.splitResponseFields(2, NumberParser.parseFeedBody("kp", text))[0]
                        global.kp = NumberParser.parseRangedNumber(value, 0.0, 9.0)
                        global.kpAt = now
                        false
                    } catch (e: Exception) {
                        true
                    }
                    if (!cancellation.isActive()) return@aurora false
                    SettingsUtils.saveKpCache(applicationContext, global)
                    // Reloaded after saving, so each location copies the stored values. When the
                    // fetch failed, these are the older values.
                    val saved = SettingsUtils.loadKpCache(applicationContext)
                    AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                    var ovationFailed = false
                    for (location in locations.values) {
                        if (!cancellation.isActive()) return@aurora false
                        val cache = SettingsUtils.loadCache(applicationContext, location.formatCoordinates())
                        // Each location starts from the shared Kp outcome, so its cache is marked
                        // failed whenever the Kp fetch failed.
                        cache.failed = kpFailed
                        cache.kp = saved.kp
                        cache.kpAt = saved.kpAt
                        val latitude = location.latitude
                        val longitude = location.longitude
                        val query = "?lat=" + latitude + "&lon=" + longitude
                        try {
                            val ovation = AppUtils.fetchUrl(
                                "https://forecast.example/ovation.php?android=1&lat=" + latitude + "&long=" + longitude,
                                "ovation"
                            )
                            cache.applyResponse(System.currentTimeMillis(), ovation)
                        } catch (e: Exception) {
                            cache.failed = true
                            ovationFailed = true
                        }
                        if (!cancellation.isActive()) return@aurora false
                        // Merged and redrawn after the ovation step and again after the cloud
                        // step, so widgets show partial data as each part arrives.
                        SettingsUtils.mergeCache(applicationContext, location.formatCoordinates(), cache)
                        AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                        try {
                            // Cloud cover is the third field of the validated response with its
                            // percent sign removed. A failure here marks only this location's
                            // cache and does not change the stage result.
                            cache.clouds = NumberParser.parseInteger(
                                100,
                                NumberParser.splitResponseFields(
                                    7,
                                    NumberParser.validateFields(
                                        600,
                                        AppUtils.fetchUrl(
                                            "https://api.met.no/weatherapi/locationforecast/2.0/classic" + query,
                                            "weather"
                                        )
                                    )
                                )[2].replace("%", "")
                            )
                            cache.cloudsAt = System.currentTimeMillis()
                        } catch (e: Exception) {
                            cache.failed = true
                        }
                        if (!cancellation.isActive()) return@aurora false
                        SettingsUtils.mergeCache(applicationContext, location.formatCoordinates(), cache)
                        AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                    }
                    // The aurora stage counts only Kp and ovation failures; a cancellation returns
                    // false instead.
                    ovationFailed || kpFailed
                }

                // A second scan over all widgets collects night locations and notes whether any
                // solar wind widget exists.
                val nightLocations = LinkedHashMap<String, WidgetLocation>()
                var hasNight = false
                var hasSolarWind = false
                for (widgetId in AuroraWidgetHelper.getAllWidgetIds(applicationContext)) {
                    val type = AuroraWidgetHelper.getProviderIndex(applicationContext, widgetId)
                    if (type == 3) {
                        hasSolarWind = true
                    }
                    if (type == 2) {
                        val location = WidgetLocation.load(applicationContext, widgetId)
                        if (location.active) {
                            nightLocations[location.formatCoordinates()] = location
                        }
                        hasNight = true
                    }
                }
                var fetchFailed = false
                if (hasNight && cancellation.isActive()) {
                    // Starts from the stored night Kp data, so a failed fetch keeps the earlier
                    // entries and timestamp.
                    val kpData = NumberParser.loadNightSettings(applicationContext, "kp")
                    try {
                        val json = AppUtils.fetchUrl("https://api.kpindex.app/kp_3days.json", "kp3_json")
                        val now = System.currentTimeMillis()
                        val values = KpForecast.parse(json).intervals
                        kpData.kpEntries = ArrayList(values)
                        kpData.kpTimestamp = now
                        kpData.kpFailed = false
                        fetchFailed = false
                    } catch (e: Exception) {
                        kpData.kpFailed = true
                        fetchFailed = true
                    }
                    // A cancel at this point ends the job with only the aurora result; fetchFailed
                    // is not included.
                    if (!cancellation.isActive()) {
                        needsRetry[0] = auroraFailed
                        return
                    }
                    // Locked on the class, the stored snapshot is replaced only when this one's
                    // timestamp is at least as new. Equal timestamps also overwrite it.
                    synchronized(NumberParser::class.java) {
                        val stored = KpSnapshot.fromJson(
                            applicationContext.getSharedPreferences("AuroraWidgets", 0)
                                .getString("night.kp", "{}")
                        )
                        if (kpData.kpTimestamp >= stored.kpTimestamp) {
                            applicationContext.getSharedPreferences("AuroraWidgets", 0).edit()
                                .putString("night.kp", kpData.toJson()).apply()
                        }
                    }
                    AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                    val seen = HashSet<String>()
                    for (location in nightLocations.values) {
                        if (!cancellation.isActive()) {
                            needsRetry[0] = auroraFailed
                            return
                        }
                        // Skips inactive entries and any coordinates already handled in this pass.
                        if (location.active && seen.add(location.formatCoordinates())) {
                            val data = NumberParser.loadNightSettings(applicationContext, location.formatCoordinates())
                            try {
                                val json = HttpClient.fetchString(
                                    "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat="
                                        + location.latitude + "&lon=" + location.longitude
                                )
                                val now = System.currentTimeMillis()
                                data.cloudLayers = ParsedList.parseCloudForecast(json)
                                data.cloudsTimestamp = now
                                data.cloudsFailed = false
                            } catch (e: Exception) {
                                // A cloud failure is saved with the location's data but does not
                                // set fetchFailed.
                                data.cloudsFailed = true
                            }
                            if (!cancellation.isActive()) {
                                needsRetry[0] = auroraFailed
                                return
                            }
                            NumberParser.saveNightState(applicationContext, location.formatCoordinates(), data)
                            AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                        }
                    }
                }
                // Without solar wind widgets, or once cancelled, the job ends here. Its result
                // combines the night Kp outcome with the aurora stage.
                if (!hasSolarWind || !cancellation.isActive()) {
                    needsRetry[0] = fetchFailed || auroraFailed
                    return
                }
                val solarWind = NumberParser.loadSolarState(applicationContext)
                try {
                    val client = MultiRoleHolder(app.dispatch.HttpClient(23), 15)
                    AppPrefs.getInstance(applicationContext)
                    // The stored source preference equal to ACE selects that source for the fetch.
                    val useAce = "ACE" == AppPrefs.getSolarWindSource()
                    solarWind.update(client.fetchSolarWindData(System.currentTimeMillis(), useAce), System.currentTimeMillis())
                } catch (e: Exception) {
                    solarWind.failed = true
                    fetchFailed = true
                }
                // Saved only if the job is still active. When cancelled during this fetch, the
                // solar data is dropped and only the aurora outcome is reported.
                if (cancellation.isActive()) {
                    NumberParser.saveSolarState(applicationContext, solarWind)
                    AuroraWidgetHelper.updateAllWidgets(applicationContext, null)
                    needsRetry[0] = fetchFailed || auroraFailed
                    return
                }
                needsRetry[0] = auroraFailed
            }
            5 -> {
                // Forwards a location update, or a null location, to the tracker with the
                // listener's service and request.
                val callback = owner as LocationUpdateListener
                val request = arg as GpsLocationListener
                val location = extra as Location?
                GpsLocationTracker.onLocationUpdate(callback.service, request, location, true)
            }
            // Runs removeAndNotifyEmpty above, with the request manager, receipt request and
            // waiter key in the slots.
            6 -> removeAndNotifyEmpty()
            // Runs removeOutboxEntry above, with the submitter, outbox entry and server result in
            // the slots.
            7 -> removeOutboxEntry()
            8 -> {
                val id = arg as String
                val client = owner as ReportSubmitter
                // A null result skips the store update, but the follow-up runnable is still posted
                // below.
                val result = extra as ResultInfo?
                if (result != null) {
                    try {
                        client.analyticsStore.applyServerResponse(
                            result.code,
                            result.message,
                            id,
                        )
                        // Receipts are sent only after the response has been applied. An exception
                        // in either step is swallowed.
                        client.sendAnalyticsReceipts()
                    } catch (e: Exception) {
                    }
                }
                client.mainHandler.post(ReviewStoreRunnable(client, 2))
            }
            9 -> {
                val id = arg as String
                val client = owner as ReportSubmitter
                // Stays null if there is no store or the lookup throws, and that null is then
                // passed to the callback.
                var entry: Any? = null
                try {
                    val store = client.analyticsStore
                    if (store != null) {
                        entry = store.getCommand(id)
                    }
                } catch (e: Exception) {
                }
                client.mainHandler.post(TaskRunnable(16, extra as ApiClient, entry))
            }
            10 -> {
                val billing = owner as BillingManager
                val result = arg as BillingResult
                val purchases = extra as List<*>?

                if (billing.pendingPurchase != null) {
                    // Ignored unless a purchase is pending. A zero code with a purchase list hands
                    // each purchase on; otherwise the result is reported only while the manager is
                    // in the PURCHASING state.
                    if (result.responseCode == 0 && purchases != null) {
                        for (purchase in purchases) {
                            billing.handlePurchase(purchase as Purchase)
                        }
                    } else if (billing.state == PurchaseState.PURCHASING) {
                        billing.onBillingResult(result)
                    }
                }
            }
            11 -> {
                val billing = owner as BillingManager
                // On a zero response code, follow-up work for the token runs on the billing
                // executor.
                if ((extra as BillingResult).responseCode == 0) {
                    val token = arg as String
                    billing.executor.execute(TaskRunnable(18, billing, token))
                    val attempt = billing.pendingPurchase
                    // The pending attempt is cleared only when the token matches its attempt
                    // field, so a result for a different attempt leaves the pending one in place.
                    if (attempt != null && token == attempt.optString("attempt")) {
                        billing.pendingPurchase = null
                    }
                    billing.notifyStateChanged()
                } else {
                    val handler = billing.mainHandler
                    val retryTask = billing.retryRunnable
                    // Removing first leaves at most one queued copy of the retry on this handler,
                    // set to run 30 seconds later.
                    handler.removeCallbacks(retryTask)
                    handler.postDelayed(retryTask, 30000L)
                }
            }
            12 -> {
                val billing = (owner as VerificationClient).manager
                // arg is a runnable posted earlier on the manager's handler. It is removed so it
                // cannot fire after this result has arrived.
                billing.mainHandler.removeCallbacks(arg as Runnable)
                var error: IOException? = null
                if ((extra as BillingResult).responseCode != 0) {
                    error = IOException("Billing unavailable")
                }
                // A null error is passed when the code is zero.
                billing.completePending(error)
            }
            // Runs removeSavedEntry above, with the context, location array and callback in the
            // slots.
            13 -> removeSavedEntry()
            // Runs populateReleaseCards above, with the fragment, its view and the parsed release
            // list in the slots.
            14 -> populateReleaseCards()
            15 -> {
                // Moves a saved-location removal onto the location executor as kind 13, with a
                // callback bound to the fragment.
                val fragment = owner as AlertsFragment
                val callback = ApiClient(fragment, 19)
                // Only the application context is passed on, so the queued work holds no reference
                // to the context it was given.
                val applicationContext = (arg as Context).applicationContext
                val entry = extra as Array<String>
                LocationStore.executor.execute(BackgroundTask(13, applicationContext, entry, callback))
            }
        }
    }
}
