package app.aurora;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Two jobs share this class. execute bumps retry counts, drops events that have reached the limit,
 * then records the next time. run sends an analytics event.
 */
public final class EventRetryTask implements ThrowingTask, n1.b_2

{

    /**
     * The fields are typed Object because their meaning depends on the entry point. execute uses
     * an Iterable and f1.i_2, while run uses a String and a LinkedHashMap.
     */
    public final Object ids;
    public final Object schedule;
    public final long delayMillis;
    public final Object host;

    public EventRetryTask(Object host, Object ids, Object eventScheduler, long delayMillis) {

        this.host = host;
        this.ids = ids;
        this.schedule = eventScheduler;
        this.delayMillis = delayMillis;
    }



    @Override
    public Object execute() {

        l1.f_2 jobContext = (l1.f_2) host;
        m1.g_2 eventStore = (m1.g_2) jobContext.c;
        Iterable iterable = (Iterable) ids;
        // With no ids nothing is updated or deleted, but the next time is still written below.
        if (iterable.iterator().hasNext()) {

            String idList = m1.g_2.j(iterable);
            StringBuilder sb = new StringBuilder("UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ");
            sb.append(idList);
            String sql = sb.toString();
            SQLiteDatabase database = eventStore.a();
            // Increment, count and delete happen in one transaction, so the rows reported as
            // MAX_RETRIES_REACHED are exactly the rows deleted. An exception skips
            // setTransactionSuccessful and rolls everything back.
            database.beginTransaction();
            try {

                database.compileStatement(sql).execute();
                // The limit of 16 here must match the delete below, or reported and removed counts
                // diverge.
                Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {

                    while (cursor.moveToNext()) {

                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                            eventStore.f(count, i1.c_2.MAX_RETRIES_REACHED, transportName);
                    }
                } finally {

                    cursor.close();
                }

                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                database.setTransactionSuccessful();
            } finally {

                database.endTransaction();
            }
        }

        // The next time is the clock value plus the delay, for example 1000 + 30000 = 31000.
        long nextTime = jobContext.g.a() + delayMillis;
        f1.i_2 jobInfo = (f1.i_2) schedule;
        TransportContextWriter writer = new TransportContextWriter(nextTime, jobInfo);
        eventStore.c(writer);
        return null;
    }


    @Override
    public void run()
            throws IOException, JSONException {

        ((AnalyticsManager) host).session.sendEvent((String) ids, (LinkedHashMap) schedule, delayMillis);
    }
}
