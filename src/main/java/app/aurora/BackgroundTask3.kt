/*
 * Serves several unrelated callbacks from one class. The int kind and the untyped target, argument
 * and extra slots are cast differently by each entry point. Storing an event starts in execute(),
 * which builds a kind-7 instance and hands it to the store's inTransaction, so apply() runs
 * against the transaction's database. It then schedules work for the transport. The other kinds
 * read cursors back into stored events or a metrics snapshot, or they drive billing state,
 * coroutine launching, settings persistence and a JSON-merging continuation. Each method assumes
 * the caller filled the slots with the expected types, and a mismatch fails at the cast with
 * ClassCastException.
 */
package app.aurora

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import app.ui.BillingResult
import com.android.billingclient.api.Purchase
import concurrent.CompleterBlock
import concurrent.DirectExecutor
import coroutine.CoroutineDispatcherHolder
import coroutine.CoroutineElement
import coroutine.CoroutineKeys
import coroutine.CoroutineLauncher
import coroutine.CoroutineScopeFactory
import event.Encoding
import events.EventBuilder
import eventstore.EventStore
import eventstore.EventStoreConfig
import eventstore.StoreFunction
import eventstore.StoredEvent
import futures.Request
import futures.RequestHandler
import holders.MetricsSnapshotHolder
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import jobs.CompletableDeferredHolder
import logging.LogUtils
import metrics.DropReason
import metrics.EventBatch
import metrics.EventRecord
import metrics.GlobalMetrics
import metrics.MetricsCounter
import metrics.MetricsSnapshot
import metrics.MetricsState
import org.json.JSONException
import org.json.JSONObject
import priority.PriorityMapper
import scheduling.EventContext
import synchronization.CriticalSection
import tasks.FailureListener
import tasks.ResultCallback
import tasks.SuccessListener
import tasks.Task
import tasks.TaskChain
import transport.EventPayloadInput
import transport.EventRecordInput
import transport.TransportContextInput
import kotlin.coroutines.CoroutineContext

// Shared callback object; [kind] selects which behaviour an entry point runs.
class BackgroundTask3(val kind: Int, val target: Any?, val argument: Any?, val extra: Any?) :
    Callback, SuccessListener, FailureListener, CriticalSection, StoreFunction, RequestHandler {

    /**
     * Fixes kind to 11 and maps context to target, start to argument and block to extra, which is
     * the slot layout attachCompleter casts back.
     */
    constructor(context: CoroutineContext, start: CoroutineDispatcherHolder, block: Function2<*, *, *>) :
        this(11, context, start, block)

    /**
     * Only posts the work: the UploadTask is built from the billing manager, the UploadRequest in
     * argument and the ResultCallback in extra, and it runs later on whatever thread mainHandler
     * serves, not on the caller's.
     */
    fun dispatchResult(result: BillingResult, list: List<*>) {
        val bm = target as BillingManager
        bm.mainHandler.post(
            UploadTask(bm, argument as UploadRequest, result, list, extra as ResultCallback)
        )
    }

    /**
     * Kind 7 expects a SQLiteDatabase and returns the new event row id, or -1 when the store is
     * full; kind 8 and every other kind expect a Cursor.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            7 -> {
                // Persists one event, or records a drop when the store is full.
                val db = input as SQLiteDatabase
                val self = target as EventStore
                val pageCount = self.db().compileStatement("PRAGMA page_count").simpleQueryForLong()
                // Used bytes are page_size times page_count, e.g. 4096-byte pages times 250 pages
                // gives 1,024,000; the >= test below treats reaching the limit exactly as full.
                val usedBytes = self.db().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = self.config
                val event = argument as EventRecordInput
                if (usedBytes >= config.maxStorageSizeInBytes) {
                    self.recordDrop(1L, DropReason.CACHE_FULL, event.transportName)
                    // Nothing has been inserted yet at this point, so a full store leaves no
                    // partial rows, only the drop count.
                    return -1L
                }

                val context = extra as TransportContextInput
                // An existing transport_contexts row for the same context is reused; a new one is
                // inserted only when the lookup yields null.
                val contextRowId = EventStore.findContextId(db, context) ?: insertContext(db, context)

                val payload = event.payload
                val payloadBytes = payload.bytes
                val maxInline = config.maxBlobByteSizePerRow
                // A payload of exactly maxBlobByteSizePerRow bytes still counts as inline.
                val inline = payloadBytes.size <= maxInline

                val values = ContentValues()
                values.put("context_id", contextRowId)
                values.put("transport_name", event.transportName)
                values.put("timestamp_ms", event.eventMillis)
                values.put("uptime_ms", event.uptimeMillis)
                values.put("payload_encoding", payload.encoding.name)
                values.put("code", event.code)
                values.put("num_attempts", 0)
                values.put("inline", inline)
                // Chunked events keep an empty blob here; their bytes live in event_payloads under
                // this event's row id.
                values.put("payload", if (inline) payloadBytes else ByteArray(0))
                values.put("product_id", event.productId)

                val eventId = db.insert("events", null, values)

                // Payloads too large for one row are split into numbered chunks.
                if (!inline) {
                    // Worked example: 2500 bytes with a 1000-byte limit gives ceil(2.5) = 3 chunks
                    // covering [0,1000), [1000,2000) and [2000,2500), numbered 1 to 3; the last
                    // chunk is clipped by the min at the next lines.
                    val chunkCount = Math.ceil(payloadBytes.size.toDouble() / maxInline).toInt()
                    for (chunkIndex in 1..chunkCount) {
                        val start = (chunkIndex - 1) * maxInline
                        val end = Math.min(start + maxInline, payloadBytes.size)
                        val slice = Arrays.copyOfRange(payloadBytes, start, end)

                        val chunkValues = ContentValues()
                        chunkValues.put("event_id", eventId)
                        chunkValues.put("sequence_num", chunkIndex)
                        chunkValues.put("bytes", slice)
                        db.insert("event_payloads", null, chunkValues)
                    }
                }

                // Each metadata entry becomes its own event_metadata row keyed by the event id.
                val metadata = Collections.unmodifiableMap(event.metadata)
                for ((key, value) in metadata) {
                    val metaValues = ContentValues()
                    metaValues.put("event_id", eventId)
                    metaValues.put("name", key)
                    metaValues.put("value", value)
                    db.insert("event_metadata", null, metaValues)
                }

                return eventId
            }
            8 -> {
                // Reads stored events from the cursor into the result list.
                val cursor = input as Cursor
                val self = target as EventStore

                // Columns are read by position: 0 id, 1 transport_name, 2 timestamp_ms, 3
                // uptime_ms, 4 payload_encoding, 5 payload, 6 code, 7 inline, 8 product_id, so the
                // query producing this cursor must select them in that order.
                while (cursor.moveToNext()) {
                    val eventId = cursor.getLong(0)
                    val isInline = cursor.getInt(7) != 0

                    val builder = EventBuilder()
                    builder.metadata = HashMap()
                    // A null transport name aborts the whole read with NullPointerException, and
                    // rows already added to the list stay there.
                    builder.transportName = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.eventMillis = cursor.getLong(2)
                    builder.uptimeMillis = cursor.getLong(3)

                    if (isInline) {
                        val encodingName = cursor.getString(4)
                        // A null encoding column falls back to EventStore.DEFAULT_ENCODING, in
                        // both the inline and the chunked branch.
                        val encoding = encodingName?.let { Encoding(it) } ?: EventStore.DEFAULT_ENCODING
                        val payloadBytes = cursor.getBlob(5)
                        builder.payload = EventPayloadInput(encoding, payloadBytes)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = encodingName?.let { Encoding(it) } ?: EventStore.DEFAULT_ENCODING

                        // Reassemble chunked payload from event_payloads.
                        val db = self.db()
                        // Ordering by sequence_num restores the chunks in the 1..n order kind 7
                        // wrote them.
                        val chunkCursor = db.query(
                            "event_payloads",
                            arrayOf("bytes"),
                            "event_id = ?",
                            arrayOf(eventId.toString()),
                            null,
                            null,
                            "sequence_num"
                        )
                        // Two passes: the first collects the chunks and sums their sizes, the
                        // second copies into one exactly-sized array. For chunks of 1000, 1000 and
                        // 500 bytes this gives a 2500-byte array filled at offsets 0, 1000 and
                        // 2000. The finally block closes the chunk cursor even when a read throws.
                        val collected = try {
                            val pieces = ArrayList<ByteArray>()
                            var total = 0
                            while (chunkCursor.moveToNext()) {
                                val chunk = chunkCursor.getBlob(0)
                                pieces.add(chunk)
                                total += chunk.size
                            }
                            val bytes = ByteArray(total)
                            var offset = 0
                            for (chunk in pieces) {
                                System.arraycopy(chunk, 0, bytes, offset, chunk.size)
                                offset += chunk.size
                            }
                            bytes
                        } finally {
                            chunkCursor.close()
                        }
                        builder.payload = EventPayloadInput(encoding, collected)
                    }

                    // The code and productId fields are set only for non-null columns; otherwise
                    // the builder keeps its own defaults.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6)
                    }
                    if (!cursor.isNull(8)) {
                        builder.productId = cursor.getInt(8)
                    }

                    val record = builder.build()
                    // Every event from this cursor is tagged with the same destination from extra;
                    // results are appended to the caller's list in argument, and the method
                    // returns null.
                    val destination = extra as TransportContextInput
                    (argument as ArrayList<Any>).add(
                        StoredEvent(eventId, destination, record)
                    )
                }

                return null
            }
            else -> {
                // Builds the metrics snapshot from dropped-event counts.
                val cursor = input as Cursor
                val self = target as EventStore

                // Records are appended per transport, so entries already in the caller's map are
                // kept and extended.
                val eventsByTransport = argument as HashMap<String, ArrayList<EventRecord>>

                while (cursor.moveToNext()) {
                    val transport = cursor.getString(0)
                    val reasonValue = cursor.getInt(1)

                    // Unknown stored values are logged and mapped to REASON_UNKNOWN, so an
                    // unrecognised value never stops the read.
                    val reason = when (reasonValue) {
                        0 -> DropReason.REASON_UNKNOWN
                        1 -> DropReason.MESSAGE_TOO_OLD
                        2 -> DropReason.CACHE_FULL
                        3 -> DropReason.PAYLOAD_TOO_BIG
                        4 -> DropReason.MAX_RETRIES_REACHED
                        5 -> DropReason.INVALID_PAYLOD
                        6 -> DropReason.SERVER_ERROR
                        else -> {
                            LogUtils.warn(
                                "SQLiteEventStore",
                                "%d is not valid. No matched LogEventDropped-Reason found. Treated" +
                                        " it as REASON_UNKNOWN",
                                reasonValue
                            )
                            DropReason.REASON_UNKNOWN
                        }
                    }

                    val count = cursor.getLong(2)

                    // One cursor row per transport and reason; rows sharing a transport are
                    // gathered into one list.
                    if (!eventsByTransport.containsKey(transport)) {
                        eventsByTransport[transport] = ArrayList()
                    }
                    eventsByTransport[transport]!!.add(EventRecord(count, reason))
                }

                val snapshot = extra as MetricsSnapshotHolder
                // One EventBatch is added to the snapshot's sources for each transport key,
                // including any keys the map held before.
                for ((transport, events) in eventsByTransport) {

                    val events = Collections.unmodifiableList(events)

                    (snapshot.sources as ArrayList<Any>).add(EventBatch(transport, events))
                }

                // The current time is taken before the transaction and becomes the end of the
                // metrics window.
                val now = self.clock.now()
                val db = self.db()
                db.beginTransaction()
                val state: MetricsState
                try {
                    // Expects global_log_event_state to hold a row; its last_metrics_upload_ms
                    // becomes the window start.
                    state = db.rawQuery(
                        "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                        arrayOf<String>()
                    ).use { stateCursor ->
                        stateCursor.moveToNext()
                        MetricsState(stateCursor.getLong(0), now)
                    }
                    // Marks success so endTransaction commits; if the query throws, endTransaction
                    // runs without it and the transaction rolls back.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

                snapshot.timeWindow = state

                val currentPages = self.db().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val pageSize = self.db().compileStatement("PRAGMA page_size").simpleQueryForLong()
                // Current size is computed as in kind 7, while the reported limit is taken from
                // EventStoreConfig.DEFAULT rather than from the store's config.
                snapshot.globalMetrics = GlobalMetrics(
                    MetricsCounter(
                        pageSize * currentPages,
                        EventStoreConfig.DEFAULT.maxStorageSizeInBytes
                    )
                )

                snapshot.name = (self.counterView.get() as String)

                // The holder's loosely typed fields are cast back into a MetricsSnapshot, with the
                // sources exposed as an unmodifiable list.
                return MetricsSnapshot(
                    snapshot.timeWindow as MetricsState,
                    Collections.unmodifiableList(snapshot.sources as ArrayList<Any>),
                    snapshot.globalMetrics as GlobalMetrics,
                    snapshot.name as String
                )
            }
        }
    }

    // Runs the block in a coroutine and cancels its job when the future completes.
    override fun attachCompleter(task: Request): Any? {
        val context = target as CoroutineContext
        // The context must carry an element under CoroutineKeys.JOB; the cast fails otherwise.
        val job = context[CoroutineKeys.JOB] as CoroutineElement
        val deferred = CompletableDeferredHolder(job, 1)
        val executor = DirectExecutor.INSTANCE
        // With DirectExecutor the listener runs on whichever thread completes the future; a null
        // future means no listener is registered.
        task.future?.addListener(deferred, executor)
        val scope = CoroutineScopeFactory.create(context)
        val block = CompleterBlock(extra as Function2<*, *, *>, task, null)
        // Returns whatever CoroutineLauncher.launch produces for the block, started in a scope
        // built from the same context.
        return CoroutineLauncher.launch(
            scope,
            null,
            argument as CoroutineDispatcherHolder,
            block,
            1
        )
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            // Forwards the result as an InstallationIdentity, together with the string in argument
            // and the list in extra, to queryDetails.
            2 -> {
                (target as BillingManager).queryDetails(
                    argument as String,
                    result as InstallationIdentity,
                    extra as ArrayList<Any>,
                    0
                )
            }
            else -> {
                result as JSONObject
                val manager = target as BillingManager
                // The manager's flags and state are set and saved first, and only then is the UI
                // refreshed, so the refresh sees SUCCESS.
                manager.inProgress = false
                val failureMessage = argument as JSONObject
                manager.attempt = failureMessage.optString("attempt")
                manager.completed = true
                manager.state = PurchaseState.SUCCESS
                manager.saveState()
                manager.refreshUi()
                val task = BillingTask(manager, 2)
                val queue = SettingsSync.queue
                queue.add(task)
                // The queue is drained only while SettingsSync is not busy; tasks left over stay
                // queued, and each dequeued task runs synchronously on this thread.
                while (!SettingsSync.isBusy() && !queue.isEmpty()) {
                    val next = queue.remove() as Runnable
                    next.run()
                }
                val attempt = failureMessage.optString("attempt")
                // Confirmation runs last, after the state save and the queue drain, using the
                // Purchase in extra and the attempt string from argument.
                manager.onPurchaseConfirmed(extra as Purchase, attempt)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    override fun run() {
        val analytics = target as Analytics
        val settings = analytics.settings
        settings.readFrom(argument as JSONObject)
        (extra as Runnable2).run()
        settings.write(analytics.snapshot)
    }

    /**
     * A failed task rethrows its exception so the chain fails. Otherwise the inapp and subs
     * results are nested under "google_play" in the base object, which put mutates and returns.
     */
    override fun then(task: Task): Any? {
        if (!task.isSuccessful()) {
            throw task.getException()
        }
        val base = (target as TaskChain).getResult() as JSONObject
        val inappResult = (argument as TaskChain).getResult()
        val subsResult = (extra as TaskChain).getResult()
        return base.put("google_play", JSONObject().put("inapp", inappResult).put("subs", subsResult))
    }

    override fun execute(): Any? {
        val eventContext = target as EventContext
        val context = eventContext.eventStore as EventStore
        val transport = argument as TransportContextInput
        val record = extra as EventRecordInput
        val priority = transport.priority

        val tag = LogUtils.createTag("SQLiteEventStore")
        // Logging is gated on the tag being loggable at debug level (3).
        if (Log.isLoggable(tag, 3)) {
            Log.d(
                tag,
                "Storing event with priority=" + priority + ", name=" + record.transportName + " for " +
                        "destination " + transport.backendName
            )
        }
        // The returned row id is cast but discarded; scheduling happens only after the transaction
        // call returns without throwing.
        context.inTransaction(BackgroundTask3(7, context, record, transport)) as Long
        eventContext.workScheduler.schedule(transport, 1, false)
        return null
    }

    /**
     * The priority is stored through PriorityMapper, and next_request_ms starts at 0. The extras
     * column is written as Base64 only when extras is non-null, otherwise it is left unset.
     * Returns the new row id, or -1 as SQLiteDatabase.insert reports failure.
     */
    private fun insertContext(db: SQLiteDatabase, context: TransportContextInput): Long {
        val values = ContentValues()
        values.put("backend_name", context.backendName)
        values.put("priority", PriorityMapper.toValue(context.priority))
        values.put("next_request_ms", 0)

        val extras = context.extras;
        if (extras != null) {
            values.put("extras", Base64.encodeToString(extras, 0))
        }

        return db.insert("transport_contexts", null, values)
    }
}
