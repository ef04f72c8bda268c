package app.aurora;

import app.rating.ReviewState;

/**
 * Runs on ReportSubmitter's executor: records the star rating given in RatingDialogFragment for the
 * review command key (ReviewState.recordRating puts the answer in the outbox), sends the outbox,
 * and reports on the main thread whether the answer was recorded.
 */
public final class FeedbackSubmitTask implements Runnable {
    public final ReportSubmitter client;
    public final String key;
    public final int rating;
    public final long chosenAt;
    public final CallbackAdapter callback;

    public FeedbackSubmitTask(ReportSubmitter client, String key, int rating, long chosenAt, CallbackAdapter callback) {
        this.client = client;
        this.key = key;
        this.rating = rating;
        this.chosenAt = chosenAt;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean recorded = false;
        try {
            ReviewState store = client.analyticsStore;
            if (store != null && store.recordRating(key, rating)) {
                recorded = true;
                client.retryPendingReports();
            }
        } catch (Exception ignored) {
            // A failed write leaves the command open, so the dialog lets the user choose again.
        }
        final boolean sent = recorded;
        client.mainHandler.post(() -> callback.onResult(Boolean.valueOf(sent)));
    }
}
