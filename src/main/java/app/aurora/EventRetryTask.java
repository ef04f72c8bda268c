package app.aurora;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Two jobs share this class. execute (datatransport's, kept in EventRetryTaskLibraryRoles) bumps retry
 * counts, drops events that have reached the limit, then records the next time. run sends a tap event.
 */
public final class EventRetryTask implements ThrowingTask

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
    public void run()
            throws IOException, JSONException {

        ((AnalyticsManager) host).session.sendTap((String) ids, (LinkedHashMap) schedule, delayMillis);
    }
}
