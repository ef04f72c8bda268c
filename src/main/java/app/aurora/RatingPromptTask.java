/*
 * Records a rating for a key in the owner's ReviewState, then posts the outcome to the owner's
 * main handler through a DeferredCallback. When the rating was stored and lies between 1 and 5, it
 * also logs a select_rating tap stamped with the given timestamp. Each run ends by retrying the
 * owner's pending reports. Exceptions from either phase are swallowed, so the callback is always
 * posted.
 */
package app.aurora;

import app.rating.ReviewState;

import java.util.LinkedHashMap;

public final class RatingPromptTask implements Runnable {
    public final ReportSubmitter owner;
    public final String key;
    public final int rating;
    public final long timestamp;
    public final CallbackAdapter callback;

    public RatingPromptTask(ReportSubmitter owner, String key, int rating, long timestamp, CallbackAdapter callback) {
        this.owner = owner;
        this.key = key;
        this.rating = rating;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        long timestamp = this.timestamp;
        ReportSubmitter owner = this.owner;

        // Stays false if anything below throws, so the callback is then posted with false.
        boolean completed = false;
        try {
            ReviewState store = owner.analyticsStore;
            String key = this.key;
            int rating = this.rating;
            boolean recorded = store != null && store.recordRating(key, rating);

            ReviewState commandStore = owner.analyticsStore;
            // Counts as completed when the rating was just recorded, or when the stored command
            // for this key already has "completed" set. With no store it is false.
            completed = commandStore != null && (recorded || commandStore.getCommand(key).optBoolean("completed"));
            if (recorded && rating >= 1 && rating <= 5) {
                LinkedHashMap params = AnalyticsParams.singletonMap(rating, "rating");
                params.put("source", "server");
                AnalyticsManager.trackTapEvent("rating_prompt", "select_rating", params, timestamp);
            }
        } catch (Exception ignored) {
        }

        // Posted outside the try block, so the callback runs whether or not recording failed.
        owner.mainHandler.post(new DeferredCallback(callback, completed, 2));

        try {
            // Runs in its own try block, so a failed retry cannot affect the callback already
            // posted.
            owner.retryPendingReports();
        } catch (Exception ignored) {
        }
    }
}
