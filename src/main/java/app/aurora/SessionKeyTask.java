package app.aurora;

import app.rating.ReviewState;

/**
 * After a rating of 4 or 5 (kind 1): opens the store listing, once per review command key
 * (ReviewState.markStoreOpened refuses repeats and lower ratings).
 */
public final class SessionKeyTask implements Runnable {
    public final ReportSubmitter client;
    public final String key;
    public final int kind;

    public SessionKeyTask(ReportSubmitter client, String key, int kind) {
        this.client = client;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            ReviewState store = client.analyticsStore;
            if (store != null && store.markStoreOpened(key)) {
                client.mainHandler.post(new ReviewStoreRunnable(client, 6));
            }
        } catch (Exception ignored) {
            // The store is not opened when the command cannot be marked.
        }
    }
}
