/*
 * Uploads events from EventStore through EventClient in batches of at most 100 events and 262144
 * bytes, deleting batches the server fully accounts for and quarantining single events that are
 * too large or that the server names as invalid. Other failures record an exponential backoff in
 * store metadata ("failures", "retry_at"), and flush checks that backoff before loading anything.
 * The lock keeps flush calls from overlapping. Each request's Session is published in inFlight and
 * handed to source.onDataReady before sending, so the request is dropped once the session closes
 * or source.isReady() turns true.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class EventUploader {
    public static final Pattern eventIdPattern = Pattern.compile("^events\\.(\\d+)(?:\\..*)?$");
    public final EventClient client;
    public final AtomicReference inFlight = new AtomicReference();
    public final ReentrantLock lock = new ReentrantLock();
    public final EventStore store;

    public EventUploader(EventStore store, EventClient client) {
        this.store = store;
        this.client = client;
    }

    public final boolean flush(KpForecastSource source) {
        // A concurrent flush makes this call return false at once instead of waiting.
        if (!this.lock.tryLock()) {
            return false;
        }
        try {
            // Still inside the backoff window set by scheduleRetry, so nothing is sent.
            if (System.currentTimeMillis() < Long.parseLong(this.store.getMetadata("retry_at", "0"))) {
                return false;
            }
            int batchSize = 100;
            // Sends up to 20 batches per call; the loop ends early once source.isReady() is true.
            for (int attempt = 0; attempt < 20 && !source.isReady(); attempt++) {
                List batch = this.store.loadEventBatch(batchSize);
                // An empty store means everything has been uploaded.
                if (batch.isEmpty()) {
                    return true;
                }
                byte[] body = EventStore.toPayload(batch);
                // Halve the batch until the body fits the upload limit
                while (body.length > 262144 && batch.size() > 1) {
                    // Example: 100 events totalling 600 KB become 50 (about 300 KB), then 25
                    // (about 150 KB), which fits and is sent.
                    batch = new ArrayList<>(batch.subList(0, batch.size() / 2));
                    body = EventStore.toPayload(batch);
                }
                // Only a single event can still be oversized here; it is quarantined and the loop
                // moves on to the next batch.
                if (body.length > 262144) {
                    this.store.quarantineEvent((StoredEvent) batch.get(0), "body_size");
                    continue;
                }
                Session session = new Session();
                this.inFlight.set(session);
                source.onDataReady(session);
                try {
                    if (session.closed || source.isReady()) {
                        return false;
                    }
                    ResultInfo result = this.client.send(body, session);
                    synchronized (session) {
                        // Rechecked under the session's monitor after the response, so a result
                        // that arrives after the session closed or the source became ready is
                        // dropped without touching the store.
                        if (session.closed || source.isReady()) {
                            return false;
                        }
                        // Success also clears the backoff state, so the next failure starts again
                        // at the shortest delay.
                        if (isAccepted(result, batch.size())) {
                            this.store.removeEvents(batch);
                            this.store.putMetadata("failures", "0");
                            this.store.putMetadata("retry_at", "0");
                            continue;
                        }
                        int code = result.code;
                        // For a payload-too-large response, a lone event is quarantined; otherwise
                        // later loads in this call use half the size, e.g. 40 becomes 20.
                        if (code == 413) {
                            if (batch.size() == 1) {
                                this.store.quarantineEvent((StoredEvent) batch.get(0), "http_413");
                            } else {
                                batchSize = Math.max(1, batch.size() / 2);
                            }
                            continue;
                        }
                        if (code == 400) {
                            // A 400 response whose JSON "field" names an event, such as
                            // "events.7.time", quarantines event 7; an out-of-range index or a
                            // non-matching field falls through to a retry. A non-JSON body or an
                            // overlong index throws, and the outer catch schedules the retry.
                            String field = new JSONObject(result.message).optString("field", "");
                            Matcher matcher = eventIdPattern.matcher(field);
                            if (matcher.matches()) {
                                int index = Integer.parseInt(matcher.group(1));
                                if (index < batch.size()) {
                                    this.store.quarantineEvent((StoredEvent) batch.get(index), "server_event_invalid");
                                    continue;
                                }
                            }
                        }
                        // Any other rejected response backs off and ends this call through the
                        // return below.
                        scheduleRetry();
                    }
                } finally {
                    AtomicReference inFlight = this.inFlight;
                    // Clears inFlight only while it still holds this session, leaving any other
                    // session stored there alone; this also runs on every continue and return
                    // above.
                    while (!inFlight.compareAndSet(session, null) && inFlight.get() == session) {
                    }
                }
                return false;
            }
            // Reached after 20 attempts or once the source is ready; true only if nothing remains
            // stored.
            return this.store.countEvents() == 0;
        } catch (Exception e) {
            try {
                // A failure in the retry bookkeeping itself is swallowed, so the call still
                // returns false.
                scheduleRetry();
            } catch (Exception ignored) {
            }
            return false;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Accepts only HTTP 200 with status "ok" and integer "inserted" and "duplicates" counts that
     * are non-negative and add up to batchSize; e.g. for a batch of 50, 48 inserted and 2
     * duplicates pass, while 48 and 1 do not. A missing key or a malformed body throws inside the
     * try and gives false.
     */
    public static boolean isAccepted(ResultInfo result, int batchSize) {
        if (result.code != 200) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(result.message);
            Object inserted = json.get("inserted");
            Object duplicates = json.get("duplicates");
            if ("ok".equals(json.getString("status"))) {
                if (!AnalyticsParams.isInteger(inserted)) {
                    return false;
                }
                if (!AnalyticsParams.isInteger(duplicates)) {
                    return false;
                }
                long insertedCount = ((Number) inserted).longValue();
                long duplicateCount = ((Number) duplicates).longValue();
                if (insertedCount < 0 || duplicateCount < 0 || insertedCount > ((long) batchSize) || duplicateCount > ((long) batchSize) || insertedCount + duplicateCount != ((long) batchSize)) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void scheduleRetry() {
        EventStore store = this.store;
        // The failure count rises by one per call and is capped at 10.
        int failures = Math.min(10, Integer.parseInt(store.getMetadata("failures", "0")) + 1);
        store.putMetadata("failures", String.valueOf(failures));
        // The delay is 30 s, doubled per failure, with a cap of 6 hours: 1 failure waits 30 s, 3
        // wait 120 s, and 10 wait 15,360,000 ms (about 4.3 hours).
        store.putMetadata("retry_at", String.valueOf(System.currentTimeMillis() + Math.min(21600000L, (1L << (failures - 1)) * 30000L)));
    }
}
