package app.aurora

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.util.AtomicFile
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import app.dispatch.DispatchRunnable
import builders.EventBuilder
import com.fenlelia.leku.LocationPickerActivity
import com.welvabex.auroraalerts.AuroraAlerts
import com.welvabex.auroraalerts.AuroraWidgetConfigureActivity
import com.welvabex.auroraalerts.MainActivity
import com.welvabex.auroraalerts.R
import com.google.firebase.FirebaseCommonRegistrar
import components.Component
import components.ComponentContainer
import components.ComponentFactory
import contexts.TransportContextBuilder
import futures.Completer
import futures.Resolver
import insets.InsetsListener
import insets.InsetsSnapshot
import logging.DropReason
import persistence.DbFunction
import persistence.EventStore
import persistence.Metadata
import persistence.PersistedEvent
import platform.VersionExtractor
import priorities.Priority
import scheduling.Uploader
import synchronization.CriticalSection
import tasks.BackgroundRunnable
import tasks.ForegroundUpdate
import transport.TransportContext
import app.prefs.LibraryVersion
import workers.CancellationListener
import workers.DirectExecutor

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared implementation of several callbacks; [kind] selects the behaviour,
 * [owner] and [payload] carry the captured values.
 */
class MultiTaskRunner : ResultCallback, BackgroundTask, InsetsListener, BitmapFetcher, Task, CriticalSection, DbFunction, ComponentFactory, Resolver {
    /**
     * Each overridden method switches on kind and tests only the values it cares about; every
     * other value falls to that method's else branch, so one kind number can mean different things
     * in different methods.
     */
    val kind: Int
    /**
     * Each branch casts owner and payload to the types it expects, so pairing a kind with objects
     * of other types fails with a ClassCastException at the cast.
     */
    val owner: Any?
    val payload: Any?

    constructor(kind: Int, owner: Any?, payload: Any?) {
        this.kind = kind
        this.owner = owner
        this.payload = payload
    }

    /**
     * Sets the same three fields as the first constructor but takes the String payload first.
     */
    constructor(payload: String, kind: Int, owner: Any?) {
        this.kind = kind
        this.payload = payload
        this.owner = owner
    }

    /**
     * Fixes kind at 14, which is not 13, so handleRequest takes its else branch: it runs the
     * function on this ExecutorService.
     */
    constructor(owner: ExecutorService, function: Function0<Unit>) {
        this.kind = 14
        this.owner = owner
        this.payload = function
    }

    /**
     * Kind 6 treats owner as MainActivity and payload as the fragment that issued the request. Any
     * other kind treats owner as LocationPickerActivity and payload as a DispatchRunnable that
     * runs only on success. In both cases a null response shows the unknown-error toast and a
     * failed one shows its message.
     */
    override fun onResult(o: Any?) {
        val response = o as ApiResult?
        when (kind) {
            6 -> {
                val mainActivity = owner as MainActivity
                // Cleared before any check, so the flag resets even when the activity is finishing
                // and nothing else happens.
                mainActivity.awaitingResult = false
                // Committing a fragment transaction after state is saved would throw, so the
                // result is dropped in that case.
                if (!mainActivity.isFinishing && !mainActivity.isDestroyed && !mainActivity.supportFragmentManager.isStateSaved) {
                    val activeFragment = mainActivity.supportFragmentManager.findFragmentById(R.id.container_main)
                    // Identity comparison: if the user has since navigated to another fragment in
                    // container_main, the result is ignored.
                    if ((payload as Fragment?) === activeFragment) {
                        if (response == null) {
                            Toast.makeText(mainActivity, R.string.error_unknown, Toast.LENGTH_LONG).show()
                        } else if (!response.isSuccess()) {
                            ErrorMessages.show(mainActivity, response.message)
                        } else if (mainActivity.supportFragmentManager.findFragmentById(R.id.container_main) !is AlertChannelsFragment) {
                            mainActivity.setTitleText(mainActivity.getString(R.string.app_name_menu))
                            val menuItem = mainActivity.optionsItem
                            if (menuItem != null) {
                                menuItem.setVisible(false)
                            }
                            // replace removes whatever fragment is in container_main; both
                            // arguments are passed as empty strings.
                            val fragmentTransaction = mainActivity.supportFragmentManager.beginTransaction()
                            val alertChannels: Fragment = AlertChannelsFragment()
                            val args = Bundle()
                            args.putString("param1", "")
                            args.putString("param2", "")
                            alertChannels.arguments = args
                            fragmentTransaction.replace(R.id.container_main, alertChannels, null)
                            fragmentTransaction.commit()
                        }
                    }
                }
            }
            else -> {
                val appCompatActivity2 = owner as LocationPickerActivity
                val finishing = appCompatActivity2.isFinishing
                // The activity leaves this tracked set on failure or when it is gone, but stays in
                // it on success while the runnable carries on.
                val activeActivities = RequestTracker.activeActivities
                if (!finishing && !appCompatActivity2.isDestroyed) {
                    if (response != null && response.isSuccess()) {
                        (payload as DispatchRunnable).run()
                    } else {
                        activeActivities.remove(appCompatActivity2)
                        if (response != null) {
                            ErrorMessages.show(appCompatActivity2, response.message)
                        } else {
                            Toast.makeText(appCompatActivity2, R.string.error_unknown, Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // A finishing or destroyed activity is only deregistered; no toast is shown on
                    // it.
                    activeActivities.remove(appCompatActivity2)
                }
            }
        }
    }

    /**
     * Loads up to loadBatchSize events for the given context, then tops the batch up with the same
     * backend's events at the other priorities, then attaches stored metadata. Example: batch size
     * 100 and 60 events at the first priority leave 40 for the next priority; if 40 load,
     * remaining reaches 0 and the loop stops.
     */
    override fun apply(prev: Any?): Any? {
        val db = prev as SQLiteDatabase
        val eventStore = owner as EventStore
        val config = eventStore.config
        val batchSize = config.loadBatchSize
        val transportContext = payload as TransportContext
        val results = eventStore.loadEvents(db, transportContext, batchSize)

        // fill the batch with events of the other priorities
        for (priority in Priority.values()) {
            if (priority != transportContext.priority) {
                // Recomputed on each pass because results grows as each priority is added.
                val remaining = config.loadBatchSize - results.size
                if (remaining <= 0) {
                    break
                }
                val builder: TransportContextBuilder = TransportContext.builder()
                builder.setBackendName(transportContext.backendName)
                if (priority == null) throw NullPointerException("Null priority")
                builder.priority = priority
                // Backend name and extras are copied, so only the priority differs from the
                // original context.
                builder.extras = transportContext.extras
                results.addAll(eventStore.loadEvents(db, builder.build(), remaining))
            }
        }

        // Event id to the metadata rows read for it.
        val map = HashMap<Long, MutableSet<Metadata>>()
        // Builds an IN clause from the loaded ids; ids 3, 7 and 9 give "event_id IN (3,7,9)".
        val selection = StringBuilder("event_id IN (")

        for (i in 0 until results.size) {
            selection.append((results[i] as PersistedEvent).id)
            // Comma goes between ids only, never after the last one.
            if (i < results.size - 1) {
                selection.append(',')
            }
        }

        selection.append(')')
        // Column order fixes the indexes read below: 0 is event_id, 1 is name, 2 is value.
        val cursor = db.query("event_metadata", arrayOf("event_id", "name", "value"), selection.toString(), null, null, null, null)

        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // An event's first row creates its set; later rows add to the same set.
                var set = map[id]
                if (set == null) {
                    set = HashSet()
                    map[id] = set
                }

                set.add(Metadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close()
        }

        // A ListIterator lets each event be replaced in place, which keeps the loaded order.
        val iterator = results.listIterator()

        while (iterator.hasNext()) {
            val eventInternal = iterator.next() as PersistedEvent
            // Events without metadata rows stay as loaded.
            if (!map.containsKey(eventInternal.id)) {
                continue
            }

            // Metadata can only be added through the builder, so the event is rebuilt and
            // re-wrapped with its original id and transport context.
            val builder: EventBuilder = eventInternal.event.toBuilder()

            val id = eventInternal.id
            for (metadata in map[id]!!) {
                builder.addMetadata(metadata.name, metadata.value)
            }
            val withMetadata = builder.build()

            iterator.set(PersistedEvent(id, eventInternal.transportContext, withMetadata))
        }
        return results
    }

    /**
     * Both branches share one AtomicBoolean between a cancellation listener on the completer's
     * future and the BackgroundRunnable handed to owner's executor, so cancelling the future sets
     * the flag the runnable sees. Kind 13 returns a label string; other kinds return Unit.
     */
    override fun handleRequest(data: Completer): Any? {
        return when (kind) {
            13 -> {
                val cancelled = AtomicBoolean(false)
                val listener = CancellationListener(cancelled, 0)
                val executor = DirectExecutor.INSTANCE
                val future = data.future
                // With no future there is no listener, so the flag stays false.
                if (future != null) {
                    future.addListener(listener, executor)
                }

                val runnable = BackgroundRunnable(20, cancelled, data, payload as ForegroundUpdate)
                (owner as Executor).execute(runnable)

                "setForegroundAsync"
            }
            else -> {
                val cancelled = AtomicBoolean(false)
                val listener = CancellationListener(cancelled, 1)
                val executor = DirectExecutor.INSTANCE
                val future = data.future
                if (future != null) {
                    future.addListener(listener, executor)
                }

                // The payload must be a no-argument function; the unchecked cast cannot verify its
                // type at runtime.
                @Suppress("UNCHECKED_CAST")
                val runnable = BackgroundRunnable(cancelled, data, payload as Function0<Unit>)
                (owner as ExecutorService).execute(runnable)

                Unit
            }
        }
    }

    /**
     * Kind 0 opens a file named by payload inside the application's files directory. Other kinds
     * open payload as a content Uri through owner's ContentResolver, which may return null.
     */
    @Throws(FileNotFoundException::class)
    fun openInputStream2(): InputStream? {
        return when (kind) {
            0 -> FileInputStream(File((owner as AuroraAlerts).filesDir, payload as String))
            else -> (owner as Context).contentResolver.openInputStream(payload as Uri)
        }
    }

    /**
     * Kind 11 builds a LibraryVersion named by payload with a value chosen by the
     * VersionExtractor's kind. Other kinds resolve owner's factory inside a trace section named by
     * payload.
     */
    override fun resolve(accessor: ComponentContainer): Any? {
        return when (kind) {
            11 -> {
                val context = accessor.get(Context::class.java) as Context
                val installerPackageName: String
                // Despite the variable name, only the else branch yields an installer. Kind 0
                // gives the target SDK, kind 1 the min SDK, kind 2 a device type, and each gives
                // "" when the value is unavailable.
                when ((owner as VersionExtractor).kind) {
                    0 -> {
                        val applicationInfo = context.applicationInfo
                        installerPackageName =
                                if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }
                    1 -> {
                        val applicationInfo = context.applicationInfo
                        // minSdkVersion is read only on API 24 and above; older devices get "".
                        installerPackageName =
                                if (applicationInfo != null && Build.VERSION.SDK_INT >= 24) applicationInfo.minSdkVersion.toString() else ""
                    }
                    2 -> {
                        val sdkInt = Build.VERSION.SDK_INT
                        // The first matching feature wins, so a device reporting both television
                        // and watch yields "tv". Embedded is checked only on API 26 and above.
                        installerPackageName = if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            "auto"
                        } else if (sdkInt >= 26 && context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                            "embedded"
                        } else {
                            ""
                        }
                    }
                    else -> {
                        val installer = context.packageManager.getInstallerPackageName(context.packageName)
                        // A null installer package name yields "".
                        installerPackageName = if (installer != null) FirebaseCommonRegistrar.a(installer) else ""
                    }
                }

                LibraryVersion(payload as String, installerPackageName)
            }
            else -> {
                val section = payload as String
                val component = owner as Component
                try {
                    // Paired with endSection in finally, so the section closes even when resolve
                    // throws.
                    Trace.beginSection(section)
                    component.factory.resolve(accessor)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Kind 8 deletes the given persisted events by id. Other kinds record a dropped-event count
     * per key in the uploader's metrics store. Always returns null.
     */
    override fun execute(): Any? {
        when (kind) {
            8 -> {
                val queries = (owner as Uploader).eventStore as EventStore
                @Suppress("UNCHECKED_CAST")
                val events = payload as Iterable<PersistedEvent>
                // An empty iterable issues no statement at all.
                if (events.iterator().hasNext()) {
                    val query = "DELETE FROM events WHERE _id in " + EventStore.toIdList(events)
                    queries.openDatabase().compileStatement(query).execute()
                }
            }
            else -> {
                val uploader = owner as Uploader
                for (entry in (payload as HashMap<*, *>).entries) {
                    // Each entry maps a String key to an Int count, widened to Long for
                    // recordDroppedEvent.
                    val count = (entry.value as Int).toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val key = entry.key as String
                    (uploader.metricsStore as EventStore).recordDroppedEvent(count, reason, key)
                }
            }
        }
        return null
    }

    /**
     * Each side's padding is a dp margin plus that side's system-bar inset; with a 30px top bar,
     * top is dp(24)+30. The insets are returned unchanged.
     */
    override fun onApplyWindowInsets(v: View, insets: InsetsSnapshot): InsetsSnapshot {
        val activity = owner as AuroraWidgetConfigureActivity
        val systemBars = insets.impl.getInsets(7)
        val left = activity.dp(22) + systemBars.left
        val top = activity.dp(24) + systemBars.top
        val right = activity.dp(22) + systemBars.right
        val bottom = activity.dp(24) + systemBars.bottom
        (payload as LinearLayout).setPadding(left, top, right, bottom)
        return insets
    }

    /**
     * The bitmap is decoded before any write. AtomicFile then writes the bytes to the target file,
     * and a failed write is rolled back through failWrite. On an IOException the bitmap is
     * recycled before the exception is rethrown, so the caller never receives it.
     */
    override fun lookup(url: String): Any? {
        val target = payload as File
        val data = HttpDownloader.download(8388608, 15000, url)
        val bitmap = OvalCache.decode(data)
        try {
            val atomicFile = AtomicFile(target)
            var file: FileOutputStream? = null
            try {
                file = atomicFile.startWrite()
                file.write(data)
                atomicFile.finishWrite(file)
                return bitmap
            } catch (ex: IOException) {
                // file is still null if startWrite itself threw, leaving nothing to roll back.
                if (file != null) {
                    atomicFile.failWrite(file)
                }
                throw ex
            }
        } catch (ex2: IOException) {
            // The outer catch also sees the inner rethrow, so the bitmap is freed on any write
            // failure.
            bitmap.recycle()
            throw ex2
        }
    }

    /**
     * Only the first URL is used. Cancellation is checked before and after the download, and the
     * method returns null for missing URLs, cancellation, any exception or an OutOfMemoryError.
     */
    override fun runTask(): Any? {
        val task = owner as ImageLoadTask
        @Suppress("UNCHECKED_CAST")
        val urls = payload as Array<String>?
        if (urls != null && urls.size != 0 && !task.isCancelled) {
            try {
                val data = HttpDownloader.download(4194304, 15000, urls[0])
                if (!task.isCancelled) {
                    return ImageLoadTask.decode(data)
                }
            } catch (e: Exception) {
                // a failed download yields no image
            } catch (e: OutOfMemoryError) {
                // an image too large to decode yields no image
            }
        }
        return null
    }

    /**
     * Deletes the metadata row whose key is "purchase_attempt_" followed by payload; the key is
     * passed as a selection argument, not spliced into the SQL.
     */
    override fun run() {
        (owner as AnalyticsManager).dbHelper.writableDatabase.delete("metadata", "key=?", arrayOf("purchase_attempt_" + (payload as String)))
    }
}
