package app.aurora;

import java.util.concurrent.Callable;

import app.rating.ReportClient;
import app.rating.ReviewState;

/**
 * Rate limit of the system-review requests in AuroraWidgetHelper.syncSystemReview, run on the
 * submitter's executor: "GET" takes one of the daily reads, any other method one of the posts of
 * the last 24 hours (ReviewState.tryConsumeDailyGet / tryConsumePost). False when none is left or
 * there is no review state.
 */
public final class ReviewCallable implements Callable<Boolean> {
    public final int kind;
    public final ReportClient client;
    public final String method;

    public ReviewCallable(int kind, ReportClient client, String method) {
        this.kind = kind;
        this.client = client;
        this.method = method;
    }

    @Override
    public Boolean call() throws Exception {
        ReviewState store = ((ReportSubmitter) client.submitter).analyticsStore;
        if (store == null) {
            return false;
        }
        return "GET".equals(method) ? store.tryConsumeDailyGet() : store.tryConsumePost();
    }
}
