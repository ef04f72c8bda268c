/*
 * Keeps analytics events in a SQLite outbox at schema version 2, stored in the no-backup files
 * directory. insertEvent validates and stores an event. loadEventBatch returns the oldest group of
 * events that share installation, session and version, and moves invalid rows to quarantine.
 * toPayload turns that batch into one JSON body, and removeEvents deletes the rows once they are
 * sent. Receipts take a second path: addReceipt queues each event id once, and drainReceipts sends
 * the queue. Every data method is synchronized on the instance, so only one of them touches the
 * database at a time.
 */
package app.aurora;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore extends SQLiteOpenHelper {
    public EventStore(Context context, String databaseName) {
        // The version number 2 is what decides whether onCreate or onUpgrade runs.
        super(context, new File(context.getNoBackupFilesDir(), databaseName).getAbsolutePath(), null, 2);
    }

    /**
     * An empty list throws from get(0). Every event must match the first one's installation,
     * session and version, or "mixed_group" is thrown, which is why batches from loadEventBatch
     * are grouped that way. Each raw string is parsed again, so the events array holds objects,
     * not strings.
     */
    public static byte[] toPayload(List<StoredEvent> events) throws JSONException {
        StoredEvent first = events.get(0);
        JSONArray array = new JSONArray();
        for (StoredEvent event : events) {
            if (!first.installation.equals(event.installation) || !first.session.equals(event.session)
                    || !first.version.equals(event.version)) {
                throw new IllegalArgumentException("mixed_group");
            }
            array.put(new JSONObject(event.raw));
        }
        return new JSONObject()
                .put("installation_id", first.installation)
                .put("session_id", first.session)
                .put("platform", "android")
                .put("app_version", first.version)
                .put("events", array)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    public final synchronized void removeEvents(List<StoredEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (StoredEvent event : events) {
                // The row must still match on id, event_id and raw text, so a row changed since
                // the snapshot is not deleted. Since the delete runs in one transaction, a raw
                // string that does not parse rolls back the deletes already done.
                db.delete("events", "id=? AND event_id=? AND raw=?", new String[]{
                        String.valueOf(event.id), new JSONObject(event.raw).getString("event_id"), event.raw
                });
            }
            db.setTransactionSuccessful();
        } catch (JSONException unexpected) {
            throw new IllegalArgumentException("snapshot_invalid");
        } finally {
            db.endTransaction();
        }
    }

    public final synchronized void insertEvent(
            String installationId, String sessionId, String appVersion, JSONObject event
    ) throws JSONException {
        // All validation runs before any write. A duplicate event_id breaks the UNIQUE column, and
        // insertOrThrow then throws rather than storing a second row.
        AnalyticsParams.validateEvent(event);
        // The version must hold a non-blank character, and its full length, spaces included, must
        // be 24 or less. For example, 25 characters is rejected.
        if (!AnalyticsParams.isValidId(installationId) || appVersion == null || appVersion.trim().isEmpty()
                || appVersion.length() > 24 || !AnalyticsParams.isUuid(sessionId)) {
            throw new IllegalArgumentException("identity");
        }
        ContentValues row = new ContentValues();
        row.put("installation", installationId);
        row.put("session", sessionId);
        row.put("version", appVersion);
        row.put("event_id", event.getString("event_id"));
        row.put("raw", event.toString());
        getWritableDatabase().insertOrThrow("events", null, row);
    }

    public final synchronized void drainReceipts(AnalyticsTracker client)
            throws IOException, JSONException {
        // While the client is disabled, receipts stay queued and nothing is read.
        if (!client.enabled) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<String[]> queued = new ArrayList<>();
            // All rows are copied into memory before any delete, so the cursor is closed while the
            // table changes.
            try (Cursor cursor = db.rawQuery(
                    "SELECT event_id,raw FROM pending_receipts ORDER BY rowid", null
            )) {
                while (cursor.moveToNext()) {
                    queued.add(new String[]{cursor.getString(0), cursor.getString(1)});
                }
            }
            // The whole pass is one transaction. If sendRawEvent throws, every delete and
            // quarantine insert from this pass rolls back, so receipts already sent in this pass
            // stay queued.
            for (String[] pair : queued) {
                JSONObject receipt;
                try {
                    receipt = new JSONObject(pair[1]);
                    AnalyticsParams.validateDraft(receipt);
                } catch (Exception invalid) {
                    ContentValues quarantine = new ContentValues();
                    quarantine.put("event_id", pair[0]);
                    quarantine.put("raw", pair[1]);
                    quarantine.put("reason", "receipt_invalid");
                    db.insertOrThrow("quarantine", null, quarantine);
                    db.delete("pending_receipts", "event_id=?", new String[]{pair[0]});
                    continue;
                }
                client.sendRawEvent(receipt);
                db.delete("pending_receipts", "event_id=?", new String[]{pair[0]});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loops until it finds a sendable group. Each pass either returns, or sends every candidate to
     * quarantine, which deletes it from events. The loop therefore ends once the table is empty.
     * Since quarantineEvent is synchronized on the same instance, the reentrant call inside the
     * lock does not block.
     */
    public final synchronized List<StoredEvent> loadEventBatch(int maxEvents) {
        while (true) {
            String installationId;
            String sessionId;
            String appVersion;
            try (Cursor group = getReadableDatabase().rawQuery(
                    "SELECT installation,session,version FROM events ORDER BY id LIMIT 1", null
            )) {
                // An empty events table gives an empty list, never null.
                if (!group.moveToFirst()) {
                    return Collections.emptyList();
                }
                installationId = group.getString(0);
                sessionId = group.getString(1);
                appVersion = group.getString(2);
            }

            List<StoredEvent> candidates = new ArrayList<>();
            String sql = "SELECT id,installation,session,version,raw"
                    + " FROM events WHERE installation=? AND session=? AND version=?"
                    + " ORDER BY id LIMIT " + Math.max(1, Math.min(100, maxEvents));
            try (Cursor rows = getReadableDatabase().rawQuery(sql, new String[]{
                    installationId, sessionId, appVersion
            })) {
                while (rows.moveToNext()) {
                    candidates.add(new StoredEvent(
                            rows.getLong(0), rows.getString(1), rows.getString(2),
                            rows.getString(3), rows.getString(4)
                    ));
                }
            }

            List<StoredEvent> sendable = new ArrayList<>();
            for (StoredEvent candidate : candidates) {
                try {
                    AnalyticsParams.validateEvent(new JSONObject(candidate.raw));
                    // Applies the same identity rules as insertEvent again, so rows stored under
                    // older rules are not sent.
                    if (!AnalyticsParams.isUuid(candidate.session)
                            || !AnalyticsParams.isValidId(candidate.installation)
                            || candidate.version.trim().isEmpty()
                            || candidate.version.length() > 24) {
                        throw new IllegalArgumentException();
                    }
                    sendable.add(candidate);
                } catch (Exception invalid) {
                    quarantineEvent(candidate, "local_invalid");
                }
            }
            if (!sendable.isEmpty()) {
                return sendable;
            }
        }
    }

    public final synchronized void clearPurchaseEvents() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The LIKE pattern matches keys that start with "purchase" and "attempt" plus one
            // character each, because "_" in LIKE matches any single character.
            db.delete("metadata", "key=? OR key LIKE ?", new String[]{
                    "purchase_epoch", "purchase_attempt_%"
            });
            // Both tables are matched by the substring "purchase_success" anywhere in the raw JSON
            // text.
            db.delete("pending_receipts", "raw LIKE ?", new String[]{"%purchase_success%"});
            db.delete("events", "raw LIKE ?", new String[]{"%purchase_success%"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Analytics was switched off: every stored event, quarantined row and receipt is dropped.
     * The installation id and receipts_seen stay, so a later opt-in reuses the id.
     */
    public final synchronized void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("events", null, null);
            db.delete("quarantine", null, null);
            db.delete("pending_receipts", null, null);
            // Only the row whose key is exactly "installation" is left in metadata.
            db.delete("metadata", "key<>?", new String[]{"installation"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final synchronized int countEvents() {
        // COUNT(*) always returns one row, so moveToFirst needs no check.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public final synchronized boolean markPushSeen(String key) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        // With CONFLICT_IGNORE, a key that is already present gives -1. So the method returns true
        // only for a key's first insert.
        return getWritableDatabase().insertWithOnConflict(
                "push_seen", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public final synchronized String getMetadata(String key, String fallback) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM metadata WHERE key=?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : fallback;
        }
    }

    public final synchronized void removeMetadata(String key) {
        getWritableDatabase().delete("metadata", "key=?", new String[]{key});
    }

    public final synchronized void putMetadata(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // CONFLICT_REPLACE swaps out any existing row with the same key.
        getWritableDatabase().insertWithOnConflict(
                "metadata", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override public final void onCreate(SQLiteDatabase db) {
        // The UNIQUE event_id is what makes insertEvent reject duplicates. The event_group index
        // follows the filter and ORDER BY id used in loadEventBatch.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "installation TEXT NOT NULL,session TEXT NOT NULL,version TEXT NOT NULL,"
                + "event_id TEXT NOT NULL UNIQUE,raw TEXT NOT NULL)");
        db.execSQL("CREATE INDEX event_group ON events(installation,session,version,id)");
        db.execSQL("CREATE TABLE quarantine (id INTEGER PRIMARY KEY AUTOINCREMENT,original_id INTEGER,"
                + "installation TEXT,session TEXT,version TEXT,event_id TEXT,raw TEXT,"
                + "reason TEXT NOT NULL)");
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE push_seen (key TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE pending_receipts (event_id TEXT PRIMARY KEY,raw TEXT NOT NULL)");
        db.execSQL("CREATE TABLE receipts_seen (event_id TEXT PRIMARY KEY)");
    }

    @Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is supported, and it adds the two receipt tables that onCreate
        // makes. Any other pair of versions throws, so the database does not open.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("CREATE TABLE pending_receipts (event_id TEXT PRIMARY KEY,raw TEXT NOT NULL)");
            db.execSQL("CREATE TABLE receipts_seen (event_id TEXT PRIMARY KEY)");
            return;
        }
        throw new IllegalStateException("Unsupported event schema upgrade");
    }

    public final synchronized void quarantineEvent(StoredEvent event, String reason) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // INSERT…SELECT copies the stored row, not the fields of the object passed in. If that
            // id is gone, nothing is copied and the delete does nothing. The reason is bound as a
            // parameter.
            db.execSQL("INSERT INTO quarantine(original_id,installation,session,version,event_id,raw,reason)"
                    + " SELECT id,installation,session,version,event_id,raw,? FROM events WHERE id=?",
                    new Object[]{reason, event.id});
            db.delete("events", "id=?", new String[]{String.valueOf(event.id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final synchronized void addReceipt(JSONObject receipt) throws JSONException {
        // The receipt is validated before the transaction opens, so a bad receipt writes nothing.
        AnalyticsParams.validateDraft(receipt);
        String eventId = receipt.getJSONObject("event").getString("event_id");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues seen = new ContentValues();
            seen.put("event_id", eventId);
            // The event id is written to receipts_seen first, and the receipt is queued only if
            // that insert was new. clearAll keeps receipts_seen, so an id seen once is never
            // queued again, even after it has been drained.
            if (db.insertWithOnConflict("receipts_seen", null, seen, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                ContentValues row = new ContentValues();
                row.put("event_id", eventId);
                row.put("raw", receipt.toString());
                db.insertOrThrow("pending_receipts", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
