package app.rating;

import java.util.Map;

import app.aurora.ReportSubmitter;

/**
 * One pending system-review report on its way to the backend (EntryTask mode 1 →
 * AuroraWidgetHelper.syncSystemReview): the submitter whose executor and stores the steps use
 * (submitter, and auroraClient for the report store), and the outbox entry being sent (pending).
 * retried tells a later attempt from the first.
 */
public final class ReportClient {
    public final Object submitter;
    public final Object auroraClient;
    public final Object pending;
    public final boolean retried;

    public ReportClient(ReportSubmitter submitter, Map.Entry pending, boolean retried) {
        this.submitter = submitter;
        this.auroraClient = submitter;
        this.pending = pending;
        this.retried = retried;
    }
}
