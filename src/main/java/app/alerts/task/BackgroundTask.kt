package app.alerts.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.work.impl.WorkDatabase
import app.aurora.AlertsFragment
import app.aurora.AppBackground
import app.aurora.AppPrefs
import app.aurora.AuroraCache
import app.aurora.AuroraClient
import app.aurora.BillingManager
import app.aurora.BillingRetryTask
import app.aurora.ChangeGroup
import app.aurora.ClientTask
import app.aurora.Downloader
import app.aurora.EntryStore
import app.aurora.FragmentClickListener
import app.aurora.HandlerExecutor
import app.aurora.ImageSource
import app.aurora.IndexedTask
import app.aurora.InfoFragment
import app.aurora.JobHandle
import app.aurora.KpForecast
import app.aurora.LocationCallback
import app.aurora.LocationForwarder
import app.aurora.LocationRequestToken
import app.aurora.LocationTracker
import app.aurora.NightData
import app.aurora.ParsedFeed
import app.aurora.PurchaseState
import app.aurora.ReceiptCallback
import app.aurora.ReceiptRequest
import app.aurora.ReceiptVerifier
import app.aurora.Release
import app.aurora.ReleaseToggleListener
import app.aurora.ResultInfo
import app.aurora.ResultRunnable
import app.aurora.SaveCallback
import app.aurora.TileMapView
import app.aurora.WebClient
import app.aurora.WidgetData
import app.aurora.WidgetLocation
import app.aurora.WidgetUpdater
import com.android.billingclient.api.Purchase
import com.welvabex.auroraalerts.AuroraWidgetJob
import common.FragmentTask
import common.TaskCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import solar.SolarWindClient
import support.AnalyticsStore
import tasks.CallbackTask

/**
 * A Runnable whose work is chosen by kind. The meaning of owner, arg and extra depends on kind and
 * is cast inside run, so a wrong argument type fails only when the task runs.
 */
class BackgroundTask(
    val kind: Int,
    val owner: Any?,
    val arg: Any?,
    val extra: Any?,
) : Runnable {

    constructor(billing: BillingManager, result: J0.g_2, purchases: List<*>?) : this(10, billing, result, purchases)

    /**
     * The parameter order differs from the primary constructor: the second parameter becomes extra
     * and the third becomes arg.
     */
    constructor(owner: Any?, extra: Any?, arg: String?, kind: Int) : this(kind, owner, arg, extra)

    constructor(cancelled: AtomicBoolean, completer: t.i_2, block: () -> Any?) : this(21, cancelled, completer, block)

    /**
     * The callback parameter is not stored. Only the scheduler, transport context and event reach
     * the task.
     */
    constructor(
        scheduler: k1.a_2,
        transportContext: f1.i_2,
        callback: O2.i_2?,
        event: f1.h,
    ) : this(19, scheduler, transportContext, event)

    /**
     * Removes one pending key. When the last key is gone, the request is marked done and every
     * callback is called once, all under the verifier lock.
     */
    private fun removeAndNotifyEmpty() {
        val verifier = owner as ReceiptVerifier
        val request = arg as ReceiptRequest
        val key = extra
        synchronized(verifier) {
            val pending = request.pending as LinkedHashMap<Any?, Any?>
            pending.remove(key)
            if (pending.isEmpty()) {
                request.done = true
                val callbacks = request.callbacks as ArrayList<*>
                for (callback in callbacks) {
                    (callback as ReceiptCallback).onComplete()
                }
                // The identity check clears only this request. If a newer request has already been
                // installed as current, it stays in place.
                if (verifier.current === request) {
                    verifier.current = null
                }
            }
        }
    }

    private fun removeOutboxEntry() {
        val client = owner as AuroraClient
        val entry = arg as Map.Entry<*, *>
        val result = extra as ResultInfo
        try {
            val store = client.analyticsStore
            val key = entry.key as String
            val code = result.code
            val message = result.message
            // Load, change and save happen under the store lock, so two concurrent removals cannot
            // overwrite each other's result.
            synchronized(store) {
                // The outbox entry is removed only when the result is accepted. Otherwise it stays
                // for a later send. Any exception also leaves it in place.
                if (AnalyticsStore.accepts(code, message)) {
                    val state = store.load()
                    AnalyticsStore.getObject(state, "outbox").remove(key)
                    store.save(state)
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun removeSavedEntry() {
        val context = owner as Context
        val entry = arg as Array<String>
        val callback = extra as TaskCallback
        var removed = false
        synchronized(EntryStore.lock) {
            try {
                AppPrefs.getInstance(context)
                // Stored entries are migrated to the current format before they are read, so the
                // comparison below sees migrated data.
                val version = EntryStore.readVersion(AppPrefs.rawEntries())
                EntryStore.migrate(AppPrefs.rawEntries(), version, context)
                val current = AppPrefs.entries()
                // index 0 is never removed
                var index = -1
                for (i in 1 until current.size) {
                    if (Arrays.equals(current[i], entry)) {
                        index = i
                        break
                    }
                }
                if (index >= 1) {
                    // The copy keeps the order and leaves out one slot. For example, removing
                    // index 2 from 4 entries gives 3 entries.
                    val updated = arrayOfNulls<Array<String>>(current.size - 1)
                    var write = 0
                    for (read in current.indices) {
                        if (read != index) {
                            updated[write] = current[read]
                            write++
                        }
                    }
                    // This keeps the selection on the same entry after the shift. For example,
                    // with selected 3 and index 1 removed, selected becomes 2. Removing the
                    // selected entry itself falls back to 0.
                    var selected = AppPrefs.selectedIndex()
                    if (index < selected) {
                        selected--
                    } else if (index == selected) {
                        selected = 0
                    }
                    EntryStore.save(context, updated, selected)
                    removed = true
                }
            } catch (e: Exception) {
            }
        }
        // The result is posted after the lock is released. It is false when nothing matched or an
        // exception was thrown.
        EntryStore.handler.post(ResultRunnable(callback, removed, 4))
    }

    private fun populateReleaseCards() {
        val fragment = owner as InfoFragment

        // A result that arrives after the fragment's view was replaced or destroyed is dropped, so
        // it never fills a stale layout.
        if (fragment.view !== arg as View?) return

        val updates = extra as ParsedFeed?
        if (updates == null) {
            fragment.content.removeAllViews()
            fragment.content.addView(
                fragment.makeText(
                    fragment.getString(2131952388),
                    15,
                    -5258022,
                    false
                )
            )
            return
        }

        fragment.content.removeAllViews()

        val hero = fragment.makeColumn()
        hero.setPadding(fragment.dp(20), fragment.dp(21), fragment.dp(20), fragment.dp(20))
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

        val eyebrow = fragment.makeText(
            "\u25cf  " + fragment.getString(2131952386),
            11,
            -11146538,
            true
        ).apply {
            letterSpacing = 0.09f
            setPadding(fragment.dp(11), fragment.dp(8), fragment.dp(11), fragment.dp(8))
            background = fragment.makeBackground(437303715, 1966067646, 9)
        }
        hero.addView(eyebrow, LinearLayout.LayoutParams(-2, -2))

        val title = fragment.makeText(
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

        val subtitle = fragment.makeText(
            fragment.getString(2131952382),
            13,
            -5258022,
            false
        ).apply {
            setLineSpacing(fragment.dp(2).toFloat(), 1.12f)
        }
        hero.addView(subtitle)

        val whatsNew = fragment.makeText(
            "\u2606  " + fragment.getString(2131952385),
            14,
            -11079972,
            true
        ).apply {
            id = 2131362792
            gravity = 17
            minHeight = fragment.dp(48)
            setPadding(fragment.dp(15), fragment.dp(11), fragment.dp(15), fragment.dp(11))
            background = fragment.makeBackground(1963734332, -11475246, 11)
            setOnClickListener(FragmentClickListener(fragment, 1))
            isFocusable = true
        }
        hero.addView(
            whatsNew,
            LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = fragment.dp(15)
            }
        )
        fragment.addSection(hero, 0, 0)

        val releases = updates.releases
        // The first release is taken as the latest, so the feed must hold at least one release.
        val latest = releases[0] as Release
        val latestGroups = latest.groups as List<ChangeGroup>
        fragment.addHeader(
            fragment.getString(2131952389, latest.version),
            fragment.resources.getQuantityString(
                2131820550,
                latestGroups.sumOf { it.items.size },
                latestGroups.sumOf { it.items.size }
            )
        )

        val latestKicker = fragment.makeText(
            "\u25cf " + fragment.getString(2131952381),
            11,
            -10817074,
            true
        ).apply {
            letterSpacing = 0.09f
            setPadding(fragment.dp(4), 0, 0, 0)
        }
        fragment.addSection(latestKicker, 0, 11)

        for (group in latestGroups) {
            fragment.addSection(fragment.makeGroupCard(group, true), 0, 12)
        }

        if (releases.size > 1) {
            fragment.addHeader(
                fragment.getString(2131952380),
                fragment.getString(2131952384)
            )

            // The first render expands only the second release. Later renders reuse the set, so
            // the releases a user opened or closed keep their state.
            if (fragment.expandedReleases == null) {
                fragment.expandedReleases = HashSet(Collections.singleton((releases[1] as Release).version))
            }

            for (i in 1 until releases.size) {
                val group = releases[i] as Release
                val release = fragment.makeColumn().apply {
                    background = fragment.makeBackground(-653255379, 2052419975, 18)
                }

                val header = LinearLayout(fragment.requireContext()).apply {
                    gravity = 16
                    setPadding(fragment.dp(17), fragment.dp(17), fragment.dp(17), fragment.dp(17))
                    tag = "release-" + group.version
                    isFocusable = true
                }
                // patch releases list their changes flat instead of grouped
                val compact = group.isPatch
                val burst = fragment.makeText(
                    if (compact) "\u21bb" else "\u2727",
                    18,
                    -5256996,
                    false
                )
                header.addView(
                    burst.apply {
                        gravity = 17
                        background = fragment.makeBackground(-1977204648, 1583581346, 11)
                    },
                    LinearLayout.LayoutParams(fragment.dp(37), fragment.dp(37))
                )

                val version = group.version
                val categories = group.groups as List<ChangeGroup>
                header.addView(
                    fragment.makeColumn().apply {
                        addView(
                            fragment.makeText(
                                fragment.getString(2131952389, version),
                                16,
                                -459777,
                                true
                            )
                        )
                        val changeCount = categories.sumOf { it.items.size }
                        addView(
                            fragment.makeText(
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

                val chevron = fragment.makeText("\u2304", 22, -5585182, false)
                header.addView(chevron)

                release.addView(header)
                val changes = fragment.makeColumn().apply {
                    tag = "changes-" + version
                    setPadding(fragment.dp(13), 0, fragment.dp(13), fragment.dp(9))
                }
                for (category in categories) {
                    if (compact) {
                        for (item in category.items as List<*>) {
                            changes.addView(fragment.makeDivider())
                            changes.addView(fragment.makeBullet(item as String, false))
                        }
                    } else {
                        changes.addView(
                            fragment.makeGroupCard(category, false),
                            LinearLayout.LayoutParams(-1, -2).apply {
                                bottomMargin = fragment.dp(12)
                            }
                        )
                    }
                }
                // The visibility and the chevron both follow the saved set: the chevron is turned
                // 180 degrees when the changes are shown and 0 degrees when they are hidden.
                val releaseOpen = fragment.expandedReleases.contains(version)
                changes.visibility = if (releaseOpen) View.VISIBLE else View.GONE
                chevron.rotation = if (releaseOpen) 180f else 0f
                release.addView(changes)
                header.setOnClickListener(ReleaseToggleListener(fragment, changes, group, chevron, header, 1))
                fragment.addSection(release, 8, 12)
            }
        } else if (fragment.expandedReleases == null) {
            fragment.expandedReleases = HashSet()
        }

        val privacy = fragment.makeText(
            fragment.getString(2131952379),
            12,
            -10254681,
            false
        ).apply {
            gravity = 17
        }
        fragment.addSection(privacy, 27, 10)
        fragment.root.post(FragmentTask(fragment, 19))
    }

    private fun initEmojiCompat() {
        val loader = owner as E1.b_2
        val callback = arg as E1.a_2
        val executor = extra as ThreadPoolExecutor

        try {
            // If no font provider is found, it is treated like any other failure: the callback
            // gets the error and the executor is shut down.
            val config = E0.f_2.i(loader.n) ?: throw RuntimeException(
                "EmojiCompat font provider not available on this device."
            )
            val metadataLoader = config.b as androidx.emoji2.text.p
            // The executor is assigned under the loader's lock before loading starts.
            synchronized(metadataLoader.q) {
                metadataLoader.s = executor
            }
            (config.b as androidx.emoji2.text.i_2).a(androidx.emoji2.text.k_2(callback, executor))
        } catch (e: Throwable) {
            callback.j(e)
            executor.shutdown()
        }
    }

    private fun executeAndReschedule() {
        val processor = owner as w0.d_2
        val future = arg as t.l_2
        val wrapper = extra as w0.E_2

        // If the result cannot be read, because of an interruption or a failed execution, the work
        // is still reported as needing a reschedule.
        var needsReschedule = true
        try {
            needsReschedule = future.o.get() as Boolean
        } catch (exception: InterruptedException) {
            // reschedule stays true
        } catch (exception: ExecutionException) {
            // reschedule stays true
        }

        synchronized(processor.k) {
            val generationalId = O2.a_2.m(wrapper.a)
            val workSpecId = generationalId.a

            // The entry is removed only while the map still holds this exact wrapper, so a newer
            // wrapper registered for the same id is left alone.
            if (processor.d(workSpecId) === wrapper) {
                processor.b(workSpecId)
            }
            v0.y_2.e().a(
                w0.d_2.l,
                w0.d_2::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + needsReschedule,
            )
            // Listeners are called while the processor lock is held.
            for (listener in processor.j) {
                (listener as w0.b_2).c(generationalId, needsReschedule)
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val dao = (owner as WorkDatabase).u()
                val query = j0.s_2.c(
                    1,
                    "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)"
                )
                query.d(1, arg as String)
                val database = dao.a
                database.b()
                val cursor = database.m(query)
                val workSpecIds = try {
                    val ids = ArrayList<String?>(cursor.count)
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0))
                    }
                    ids
                } finally {
                    // The cursor is closed and the query released even if reading fails.
                    cursor.close()
                    query.e()
                }
                // Only work that is not in states 2, 3 or 5 is matched, and each matching id is
                // passed on one at a time.
                for (id in workSpecIds) F0.i_2.a(extra as w0.q_2, id)
            }
            1 -> {
                val context = owner as Context
                val uri = arg as Uri
                val onChanged = extra as SaveCallback
                // Every save uses a new random name, so the new image is fully written before the
                // old file is touched. A failed save therefore never damages the current
                // background.
                val file = File(context.filesDir, "background-" + UUID.randomUUID() + ".png")
                val savedSuccessfully = try {
                    val bitmap = AppBackground.decodeBitmap(ImageSource(1, context, uri))
                    FileOutputStream(file).use { output ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                            throw IOException("Unable to save image")
                        }
                    }
                    // The previous name is read before the preference is overwritten, so the old
                    // file can still be found and deleted below.
                    val previousFileName = context.getSharedPreferences("FCMSharedPref", 0)
                        .getString("app_background_image", "")!!
                    AppBackground.bitmap = bitmap
                    AppBackground.fileName = file.name
                    context.getSharedPreferences("FCMSharedPref", 0).edit()
                        .putString("app_background_image", file.name)
                        .putString("app_background", "image")
                        .apply()
                    // Only files this code created carry the prefix, and the new file is never
                    // deleted even if the names match.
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
                    file.delete()
                    false
                }
                // The outcome is always posted to the handler, whether or not the save succeeded.
                AppBackground.handler.post(ResultRunnable(onChanged, savedSuccessfully, 0))
            }
            2 -> {
                val view = owner as TileMapView
                val key = arg as String
                // The key always leaves the pending set, so the same tile can be requested again
                // later.
                view.pendingTiles.remove(key)
                // While fetching is paused, a finished tile is neither cached nor recorded as
                // failed.
                if (!view.fetchPaused) {
                    val bitmap = extra as Bitmap?
                    if (bitmap != null) {
                        view.tileCache.put(key, bitmap)
                    } else {
                        val failedTileTimes = view.failedTileTimes
                        // The failure map is cleared completely once it holds more than 256
                        // entries, which keeps its size bounded.
                        if (failedTileTimes.size > 256) {
                            failedTileTimes.clear()
                        }
                        failedTileTimes.put(key, System.currentTimeMillis())
                    }
                    view.invalidate()
                }
            }
            3 -> {
                // needsRetry[0] is the only output of this job, and every exit path below sets it.
                val job = owner as AuroraWidgetJob
                val needsRetry = arg as BooleanArray
                val handle = extra as JobHandle
                val applicationContext = job.applicationContext
                val cancellation = TaskCallback(handle, 4)

                // Locations are keyed, so several widgets at the same place share one fetch.
                // Widget types 0 and 1 count as aurora widgets.
                val auroraLocations = LinkedHashMap<String, WidgetLocation>()
                for (widgetId in WidgetUpdater.widgetIds(applicationContext)) {
                    if (WidgetUpdater.widgetType(applicationContext, widgetId) <= 1) {
                        val location = WidgetLocation.forWidget(applicationContext, widgetId)
                        if (location.enabled) {
                            auroraLocations[location.key()] = location
                        }
                    }
                }
                // This is true even when every aurora location is disabled, so the global Kp value
                // is still fetched and saved.
                var hasAurora = false
                for (widgetId in WidgetUpdater.widgetIds(applicationContext)) {
                    if (WidgetUpdater.widgetType(applicationContext, widgetId) <= 1) {
                        hasAurora = true
                    }
                }

                // aurora widgets: Kp, then ovation and cloud cover per location;
                // a cancelled job reports no failure
                val auroraFailed = run aurora@{
                    if (!hasAurora) return@aurora false
                    val locations = LinkedHashMap<String, WidgetLocation>()
                    for (location in auroraLocations.values) {
                        if (location.enabled) {
                            locations[location.key()] = location
                        }
                    }
                    // Cancellation is checked before every save, so a cancelled job never writes
                    // to the cache after that point.
                    if (!cancellation.isActive()) return@aurora false
                    val global = AuroraCache.loadGlobal(applicationContext)
                    val kpFailed = try {
                        val text = Downloader.fetch("https://forecast.example/kp.txt", "kp")
                        val now = System.currentTimeMillis()
                        val value = WidgetData.splitFields(2, WidgetData.extractSection("kp", text))[0]
                        global.kp = WidgetData.parseDouble(value, 0.0, 9.0)
                        global.kpTime = now
                        false
                    } catch (e: Exception) {
                        true
                    }
                    if (!cancellation.isActive()) return@aurora false
                    AuroraCache.saveGlobal(applicationContext, global)
                    // The value is read back after saving, so each location copies exactly what
                    // was stored. If the Kp fetch failed, that is the earlier cached value.
                    val saved = AuroraCache.loadGlobal(applicationContext)
                    WidgetUpdater.refresh(applicationContext, null)
                    var ovationFailed = false
                    for (location in locations.values) {
                        if (!cancellation.isActive()) return@aurora false
                        val cache = AuroraCache.loadLocation(applicationContext, location.key())
                        // A location starts as stale when Kp failed. An ovation or cloud failure
                        // can also mark it stale, but a stale flag is never cleared within this
                        // run.
                        cache.stale = kpFailed
                        cache.kp = saved.kp
                        cache.kpTime = saved.kpTime
                        val latitude = location.latitude
                        val longitude = location.longitude
                        val query = "?lat=" + latitude + "&lon=" + longitude
                        try {
                            val ovation = Downloader.fetch(
                                "https://forecast.example/ovation.php?android=1&lat=" + latitude + "&long=" + longitude,
                                "ovation"
                            )
                            cache.setOvation(System.currentTimeMillis(), ovation)
                        } catch (e: Exception) {
                            cache.stale = true
                            ovationFailed = true
                        }
                        if (!cancellation.isActive()) return@aurora false
                        // The location is saved and the widgets refreshed after the ovation step,
                        // so they update before the slower weather fetch.
                        AuroraCache.saveLocation(applicationContext, location.key(), cache)
                        WidgetUpdater.refresh(applicationContext, null)
                        try {
                            // The response is cut to 600 characters and split into 7 fields. The
                            // third field, with "%" removed, is read as the cloud cover.
                            cache.cloudCover = WidgetData.parseInt(
                                100,
                                WidgetData.splitFields(
                                    7,
                                    WidgetData.limitLength(
                                        600,
                                        Downloader.fetch(
                                            "https://api.met.no/weatherapi/locationforecast/2.0/classic" + query,
                                            "weather"
                                        )
                                    )
                                )[2].replace("%", "")
                            )
                            cache.weatherTime = System.currentTimeMillis()
                        } catch (e: Exception) {
                            // A cloud cover failure only marks the location stale. It does not set
                            // ovationFailed, so on its own it never asks for a retry.
                            cache.stale = true
                        }
                        if (!cancellation.isActive()) return@aurora false
                        AuroraCache.saveLocation(applicationContext, location.key(), cache)
                        WidgetUpdater.refresh(applicationContext, null)
                    }
                    // A retry is requested only for a Kp or ovation failure.
                    ovationFailed || kpFailed
                }

                val nightLocations = LinkedHashMap<String, WidgetLocation>()
                var hasNight = false
                var hasSolarWind = false
                for (widgetId in WidgetUpdater.widgetIds(applicationContext)) {
                    val type = WidgetUpdater.widgetType(applicationContext, widgetId)
                    if (type == 3) {
                        hasSolarWind = true
                    }
                    if (type == 2) {
                        val location = WidgetLocation.forWidget(applicationContext, widgetId)
                        if (location.enabled) {
                            nightLocations[location.key()] = location
                        }
                        hasNight = true
                    }
                }
                var fetchFailed = false
                if (hasNight && cancellation.isActive()) {
                    val kpData = WidgetData.loadNightData(applicationContext, "kp")
                    try {
                        val json = Downloader.fetch("https://api.kpindex.app/kp_3days.json", "kp3_json")
                        val now = System.currentTimeMillis()
                        val values = KpForecast.parse(json).values
                        kpData.kpValues = ArrayList(values)
                        kpData.kpTime = now
                        kpData.kpFailed = false
                        fetchFailed = false
                    } catch (e: Exception) {
                        kpData.kpFailed = true
                        fetchFailed = true
                    }
                    // On cancellation only the aurora result is reported, and the night-sky fetch
                    // result is discarded.
                    if (!cancellation.isActive()) {
                        needsRetry[0] = auroraFailed
                        return
                    }
                    // The stored Kp block is replaced only when this fetch is at least as recent
                    // as what is stored. The read and the write both happen under the class lock,
                    // so two overlapping jobs cannot let an older result overwrite a newer one.
                    synchronized(WidgetData::class.java) {
                        val stored = NightData.fromJson(
                            applicationContext.getSharedPreferences("AuroraWidgets", 0)
                                .getString("night.kp", "{}")
                        )
                        if (kpData.kpTime >= stored.kpTime) {
                            applicationContext.getSharedPreferences("AuroraWidgets", 0).edit()
                                .putString("night.kp", kpData.toJson()).apply()
                        }
                    }
                    WidgetUpdater.refresh(applicationContext, null)
                    // Each location key is fetched at most once per run.
                    val seen = HashSet<String>()
                    for (location in nightLocations.values) {
                        if (!cancellation.isActive()) {
                            needsRetry[0] = auroraFailed
                            return
                        }
                        if (location.enabled && seen.add(location.key())) {
                            val data = WidgetData.loadNightData(applicationContext, location.key())
                            try {
                                val json = WebClient.fetch(
                                    "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat="
                                        + location.latitude + "&lon=" + location.longitude
                                )
                                val now = System.currentTimeMillis()
                                data.forecast = ParsedFeed.parseForecast(json)
                                data.forecastTime = now
                                data.forecastFailed = false
                            } catch (e: Exception) {
                                data.forecastFailed = true
                            }
                            if (!cancellation.isActive()) {
                                needsRetry[0] = auroraFailed
                                return
                            }
                            WidgetData.saveNightData(applicationContext, location.key(), data)
                            WidgetUpdater.refresh(applicationContext, null)
                        }
                    }
                }
                // Without solar wind widgets, or once cancelled, the job ends here with the
                // failures gathered so far.
                if (!hasSolarWind || !cancellation.isActive()) {
                    needsRetry[0] = fetchFailed || auroraFailed
                    return
                }
                val solarWind = WidgetData.loadSolarWind(applicationContext)
                try {
                    val client = SolarWindClient(WidgetData.httpClient, 15)
                    AppPrefs.getInstance(applicationContext)
                    val useAce = "ACE" == AppPrefs.dataSource()
                    solarWind.update(client.fetch(System.currentTimeMillis(), useAce), System.currentTimeMillis())
                } catch (e: Exception) {
                    solarWind.failed = true
                    fetchFailed = true
                }
                // If the job is cancelled after the solar wind fetch, nothing is saved and the
                // solar wind failure is not reported.
                if (cancellation.isActive()) {
                    WidgetData.saveSolarWind(applicationContext, solarWind)
                    WidgetUpdater.refresh(applicationContext, null)
                    needsRetry[0] = fetchFailed || auroraFailed
                    return
                }
                needsRetry[0] = auroraFailed
            }
            4 -> {
                // A request that is no longer the tracker's current one does nothing.
                val tracker = owner as LocationTracker
                val request = arg as LocationRequestToken
                val callback = extra as LocationCallback
                if (tracker.currentRequest === request) {
                    val session = tracker.session
                    val handler = session.handler as Handler
                    try {
                        val locationManager = session.locationManager as LocationManager?
                        if (locationManager != null) {
                            // ask for the last and the current location only while a provider is on
                            if (if (Build.VERSION.SDK_INT >= 28) {
                                    J.b_2.c(locationManager)
                                } else {
                                    locationManager.isProviderEnabled("network") ||
                                        locationManager.isProviderEnabled("gps")
                                }
                            ) {
                                val context = session.context as Context
                                val client = M1.b_2(context, M1.b_2.i, u1.b_2.m, u1.h.b)
                                // Each request gets a fresh token source, and the current-location
                                // call below uses its token.
                                session.tokenSource = X1.b_2()
                                val builder = f2.c_2.b()
                                builder.d = AppPrefs.locationFeatures
                                builder.c = 2414
                                client.b(0, builder.a()).e(
                                    HandlerExecutor(handler),
                                    LocationForwarder(callback, 0),
                                )
                                // Priority 100 is used when fine location permission is granted (a
                                // check result of 0), otherwise 102.
                                client.c(
                                    if (E.f_2.a(
                                            session.context as Context,
                                            "android.permission.ACCESS_FINE_LOCATION"
                                        ) == 0
                                    ) 100 else 102,
                                    (session.tokenSource as X1.b_2).a
                                ).e(
                                    HandlerExecutor(handler),
                                    LocationForwarder(callback, 1),
                                )
                            }
                        }
                    } catch (_: RuntimeException) {
                    }
                }
            }
            5 -> {
                val callback = owner as LocationCallback
                val request = arg as LocationRequestToken
                val location = extra as Location?
                LocationTracker.deliver(callback.tracker, request, location, true)
            }
            6 -> removeAndNotifyEmpty()
            7 -> removeOutboxEntry()
            8 -> {
                val id = arg as String
                val client = owner as AuroraClient
                val result = extra as ResultInfo?
                if (result != null) {
                    try {
                        client.analyticsStore.record(
                            result.code,
                            result.message,
                            id,
                        )
                        // The store is flushed right after recording, and a failure in either step
                        // is ignored.
                        client.flush()
                    } catch (e: Exception) {
                    }
                }
                // The follow-up task is posted even when there was no result or recording failed.
                client.handler.post(ClientTask(client, 2))
            }
            9 -> {
                val id = arg as String
                val client = owner as AuroraClient
                var entry: Any? = null
                try {
                    val store = client.analyticsStore
                    if (store != null) {
                        entry = store.find(id)
                    }
                } catch (e: Exception) {
                }
                // The entry stays null when there is no store or the lookup throws, and the
                // callback is posted in every case.
                client.handler.post(CallbackTask(16, extra as TaskCallback, entry))
            }
            10 -> {
                val billing = owner as BillingManager
                val result = arg as J0.g_2
                val purchases = extra as List<*>?

                if (billing.pendingAttempt != null && !billing.destroyed) {
                    if (result.a == 0 && purchases != null) {
                        for (purchase in purchases) {
                            billing.handlePurchase(purchase as Purchase)
                        }
                    } else if (billing.state == PurchaseState.PURCHASING) {
                        billing.onPurchaseFailed(result)
                    }
                }
            }
            11 -> {
                val billing = owner as BillingManager
                if ((extra as J0.g_2).a == 0) {
                    val token = arg as String
                    billing.executor.execute(CallbackTask(18, billing, token))
                    val attempt = billing.pendingAttempt
                    // The pending attempt is cleared only when this token is the attempt's own
                    // token.
                    if (attempt != null && token == attempt.optString("attempt")) {
                        billing.pendingAttempt = null
                    }
                    billing.refresh()
                } else {
                    val handler = billing.handler
                    val retryTask = billing.retryTask
                    // Removing the task before posting it again leaves at most one retry queued,
                    // running 30 seconds later.
                    handler.removeCallbacks(retryTask)
                    handler.postDelayed(retryTask, 30000L)
                }
            }
            12 -> {
                val billing = (owner as E0.e_2).p as BillingManager
                // The queued retry is cancelled before setup is reported, so it cannot run after
                // this result. Any code other than 0 reaches onSetupFinished as an error.
                billing.handler.removeCallbacks(arg as BillingRetryTask)
                var error: IOException? = null
                if ((extra as J0.g_2).a != 0) {
                    error = IOException("Billing unavailable")
                }
                billing.onSetupFinished(error)
            }
            13 -> removeSavedEntry()
            14 -> populateReleaseCards()
            15 -> {
                val fragment = owner as AlertsFragment
                val callback = TaskCallback(fragment, 19)
                // The background removal holds the application context, not the fragment's.
                val applicationContext = (arg as Context).applicationContext
                val entry = extra as Array<String>
                // The removal runs as kind 13 on the entry executor, and its result comes back
                // through the fragment callback.
                EntryStore.executor.execute(BackgroundTask(13, applicationContext, entry, callback))
            }
            16 -> initEmojiCompat()
            17 -> {
                val container = owner as ViewGroup
                val effect = extra as androidx.fragment.app.f_2
                // The view transition is ended before the effect is notified.
                container.endViewTransition(arg as View)
                effect.c.a.c(effect)
            }
            18 -> {
                val effect = extra as androidx.fragment.app.p
                val inFragment = (owner as androidx.fragment.app.F0_2).c
                val outFragment = (arg as androidx.fragment.app.F0_2).c
                if (effect.o) {
                    outFragment.enterTransitionCallback
                } else {
                    inFragment.enterTransitionCallback
                }
            }
            19 -> {
                val transportContext = arg as f1.i_2
                val backendName = transportContext.a
                val event = extra as f1.h
                val scheduler = owner as k1.a_2
                val logger = k1.a_2.f
                try {
                    val backend = scheduler.c.a(backendName)
                    // An event for an unregistered backend is dropped with a warning.
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        IllegalArgumentException(message)
                    } else {
                        val decorated = (backend as d1.c_2).a(event)
                        (scheduler.e as m1.g_2).g(IndexedTask(6, scheduler, transportContext, decorated))
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                }
            }
            20 -> {
                val completer = arg as t.i_2
                val block = extra as F0.r_2
                // Once the flag is set, the block is skipped and the completer is never completed.
                // Any Throwable from the block goes to the completer.
                if (!(owner as AtomicBoolean).get()) {
                    try {
                        block.invoke()
                        completer.a(null)
                    } catch (e: Throwable) {
                        completer.b(e)
                    }
                }
            }
            21 -> {
                val completer = arg as t.i_2
                val block = extra as () -> Any?
                if (!(owner as AtomicBoolean).get()) {
                    try {
                        // This completes with the block's value, unlike kind 20, which completes
                        // with null.
                        completer.a(block.invoke())
                    } catch (e: Throwable) {
                        completer.b(e)
                    }
                }
            }
            22 -> executeAndReschedule()
            else -> {
                ((owner as E0.e_2).o as w0.d_2).h(arg as w0.i_2, extra as E0.e_2)
            }
        }
    }
}
