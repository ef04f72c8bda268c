/*
 * Records an alert's push delivery in one database transaction, holding the analytics store's
 * EventStore lock. The constructor only captures its inputs, and run does the work. When
 * markPushSeen returns true for the key, run starts a session for the alert, and if push is
 * enabled it logs a push tap. The transaction commits only if no exception escapes.
 */
package app.aurora;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

public final class AlertSaveTask implements ThrowingTask {
    public final AnalyticsManager store;
    public final String key;
    public final String alertId;
    public final long startMs;
    public final long endMs;
    public final boolean pushEnabled;
    public final LinkedHashMap payload;

    public AlertSaveTask(AnalyticsManager store, String key, String alertId, long startMs, long endMs,
                  boolean pushEnabled, LinkedHashMap payload) {
        this.store = store;
        this.key = key;
        this.alertId = alertId;
        this.startMs = startMs;
        this.endMs = endMs;
        this.pushEnabled = pushEnabled;
        this.payload = payload;
    }

    @Override
    public final void run() throws java.io.IOException, org.json.JSONException {
        AnalyticsManager st = store;
        String k = key;
        String id = alertId;
        long sMs = startMs;
        long eMs = endMs;
        boolean push = pushEnabled;
        LinkedHashMap extra = payload;
        EventStore db = st.storage;
        // Locking the EventStore keeps this transaction from overlapping any other block that
        // locks the same object.
        synchronized (db) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                if (db.markPushSeen(k)) {
                    st.startSession(id, sMs, eMs);
                    // The tap is stamped with the end time eMs, not the start.
                    if (push) st.session.sendTap("push_notification", extra, eMs);
                }
                // Success is marked only after every step, so an exception from markPushSeen,
                // startSession or sendTap makes endTransaction roll back, and the exception leaves
                // run.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
