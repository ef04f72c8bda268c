/*
 * Runnable whose fields hold different types per kind: a widget job with its fetch state, or a
 * report client with a revision, token and parser. SUBMIT builds a JSON payload and hands a
 * TRANSMIT instance to the client's networkExecutor. Both check that the revision and token are
 * still current, so work queued before a newer submission is dropped, and exceptions in both end
 * silently.
 */
package app.aurora;

import android.app.job.JobParameters;
import android.content.SharedPreferences;

import com.welvabex.auroraalerts.AuroraWidgetJob;

import org.json.JSONObject;

// kind selects the work: finish a widget job, build an upload payload, or send it
public final class TaskRunnable implements Runnable {
    static final int REBIND = 0;
    static final int SUBMIT = 1;
    static final int TRANSMIT = 2;
    
    public final int kind;
    public final long revision;
    public final Object target, token, extra, payload;
    
    public TaskRunnable(ReportSubmitter client, long revision, String token, SolarWindXmlParser parser, Object payload, int kind) {
        this.kind = kind;
        this.target = client;
        this.revision = revision;
        this.token = token;
        this.extra = parser;
        this.payload = payload;
    }
    @Override
    public final void run() {
        switch (kind) {
            case REBIND:
                AuroraWidgetJob job = (AuroraWidgetJob) target;
                TaskState t = (TaskState) token;
                boolean[] h = (boolean[]) payload;
                Object lock;
                lock = AuroraWidgetJob.lock;
                synchronized (lock) {
                    // A newer fetch, or a cancel since this instance was queued, makes it a no-op
                    // and leaves the job's state to that fetch.
                    if (job.currentFetch != t || t.cancelled) {
                        return;
                    }
                    job.currentFetch = null;
                    job.running = false;
                    AuroraWidgetHelper.updateAllWidgets(job, null);

                    SharedPreferences prefs = job.getSharedPreferences("AuroraWidgets", 0);
                    boolean revisionChanged = prefs.getLong("revision", 0L) != revision;

                    // A reschedule is requested only if widgets still exist and either the flag is
                    // set or the stored revision differs from the captured one, for example stored
                    // 7 against captured 6.
                    job.jobFinished((JobParameters) extra, (h[0] || revisionChanged) 
                            && AuroraWidgetHelper.getAllWidgetIds(job).length > 0);
                }
                break;
            case SUBMIT:
                ReportSubmitter client = (ReportSubmitter) target;
                double[] values = (double[]) payload;
                try {
                    // values must hold at least four numbers in the order ovation, cloudiness,
                    // lat, lon. JSONObject.put throws on NaN or infinite doubles, so such values
                    // end in the empty catch.
                    if (client.analyticsStore != null && revision == client.counter.get() && token.equals(client.token) && client.checkSchedule((SolarWindXmlParser) extra) && AnalyticsManager.isEnabled()) {
                        org.json.JSONObject pay = new JSONObject().put("platform", "android").put("token", token).put("ovation", values[0]).put("cloudiness", values[1]).put("lat", values[2]).put("lon", values[3]);
                        client.networkExecutor.execute(new TaskRunnable(client, revision, (String) token, (SolarWindXmlParser) extra, pay, TRANSMIT));
                    }
                } catch (Exception e) {
                }
                break;
            default:
                ReportSubmitter sender = (ReportSubmitter) target;
                // The check runs again here because this instance runs later on the network
                // executor, where a newer submission may have changed counter or token.
                if (revision == sender.counter.get() && token.equals(sender.token) && sender.checkSchedule((SolarWindXmlParser) extra)) {
                    try {
                        sender.settings.send("POST", (String) token, (JSONObject) payload);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Builds a REBIND instance, whose revision is compared with the stored widget revision when
     * the job finishes.
     */
    public TaskRunnable(AuroraWidgetJob job, TaskState state, long revision, JobParameters params, boolean[] flags) {
        this.kind = REBIND;
        this.target = job;
        this.token = state;
        this.revision = revision;
        this.extra = params;
        this.payload = flags;
    }
}
