/*
 * Serves two unrelated jobs with one timestamp. As a database function, apply sets next_request_ms
 * on the transport_contexts row for a job's backend name and priority, inserting the row when the
 * update changes none. As a ThrowingTask, run stores the time as the tracker's first tap time when
 * tracking is enabled and none is set.
 */
package app.aurora;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class TransportContextWriter implements ThrowingTask, m1.e_2 {
    public final long timeMs;
    /**
     * The constructor used decides which method may be called: apply casts target to f1.i_2, and
     * run casts it to AnalyticsManager.
     */
    public final Object target;

    public TransportContextWriter(long timeMs, f1.i_2 jobInfo) {
        this.timeMs = timeMs;
        this.target = jobInfo;
    }

    public TransportContextWriter(AnalyticsManager target, long timeMs) {
        this.target = target;
        this.timeMs = timeMs;
    }

    @Override
    public final Object apply(Object input) {
        SQLiteDatabase database = (SQLiteDatabase) input;
        ContentValues values = new ContentValues();
        values.put("next_request_ms", Long.valueOf(timeMs));
        f1.i_2 jobInfo = (f1.i_2) target;
        // Updating first and inserting only when no row changed gives one row per backend name and
        // priority.
        if (database.update("transport_contexts", values, "backend_name = ? and priority = ?", new String[]{jobInfo.a, String.valueOf(p1.a_2.a(jobInfo.c))}) < 1) {
            values.put("backend_name", jobInfo.a);
            values.put("priority", Integer.valueOf(p1.a_2.a(jobInfo.c)));
            database.insert("transport_contexts", null, values);
            return null;
        }
        return null;
    }

    @Override
    public final void run() {
        AnalyticsTracker tracker = ((AnalyticsManager) target).session;
        // A negative lastTapTime means unset, so only the first time is kept.
        if (tracker.enabled && tracker.lastTapTime < 0) {
            tracker.lastTapTime = timeMs;
        }
    }
}
