/*
 * Asks the submitter's report store whether a rating request may be recorded for its install id at
 * the given time. It then posts a TokenCheckTask with that answer, the force flag, payload and
 * callback to the submitter's main handler, so the follow-up runs on that handler's thread.
 */
package app.aurora;

import android.os.Handler;

import org.json.JSONObject;

import app.rating.RatingStateHolder;

public final class AsyncCheckRunnable implements Runnable {

    public final ReportSubmitter manager;
    public final long timestamp;
    public final boolean force;
    public final JSONObject payload;
    public final RatingStateHolder callback;

    public AsyncCheckRunnable(ReportSubmitter m,
                               long ts,
                               boolean force,
                               JSONObject st,
                               RatingStateHolder cb) {
        this.manager = m;
        this.timestamp = ts;
        this.force = force;
        this.payload = st;
        this.callback = cb;
    }

    @Override
    public final void run() {
        long ts = this.timestamp;
        boolean allow = this.force;
        ReportSubmitter mgr = this.manager;
        // Stays false when the store is missing or the check throws, so the follow-up still runs
        // and sees a refusal.
        boolean proceed = false;
        try {
            RatingStateHolder st = mgr.reportStore;
            if (st != null) {
                proceed = st.tryRecordRequest(allow, mgr.installId, ts);
            }
        } catch (Exception e) {
            // Ignore errors; treat as not proceed
        }
        boolean finalProceed = proceed;
        Handler handler = mgr.mainHandler;
        handler.post(new TokenCheckTask(mgr, allow, payload, finalProceed, ts, callback));
    }
}
