/*
 * Runs one of four jobs on a report entry, chosen by the mode given at construction. Mode 0 queues
 * a copy of itself in mode 3 on the submitter's executor. Mode 1 syncs the entry's JSON value
 * through a ReportClient. Mode 2 sends the value with PUT using its own "token" and, on a result,
 * queues a follow-up BackgroundTask. Any other mode removes the entry's key from the
 * "analyticsReceipts" object in the analytics store. Each mode catches its own exceptions, so a
 * failing entry ends the task without a trace.
 */
package app.aurora;

import app.alerts.task.BackgroundTask;
import app.rating.ReportClient;
import app.rating.ReviewState;

import java.util.Map;

import org.json.JSONObject;

public final class EntryTask implements Runnable {

    public final Map.Entry entry;
    public final ReportSubmitter settings;
    public final int mode;
    public EntryTask(ReportSubmitter settings, Map.Entry entry, int mode) {
        this.mode = mode;
        this.settings = settings;
        this.entry = entry;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Mode 3 falls into the default branch, so mode 0 moves the receipt removal onto
                // an executor thread instead of running it here.
                settings.executor.execute(new EntryTask(settings, entry, 3));
                break;
            case 1:
                Map.Entry iter = entry;
                ReportSubmitter s = settings;
                try {
                    // The entry value must be a JSONObject; a wrong type throws
                    // ClassCastException, which the catch turns into a silent stop.
                    JSONObject ticket = (JSONObject) iter.getValue();
                    ReportClient client = new ReportClient(s, iter, false);
                    AuroraWidgetHelper.syncSystemReview(ticket, s.settings, client);
                } catch (Exception e) {
                    break;
                }
                break;
            case 2:
                Map.Entry currentEntry = this.entry;
                ReportSubmitter submitter = this.settings;
                ResultInfo result = null;
                try {
                    JSONObject body = (JSONObject) currentEntry.getValue();
                    // The body must contain "token", because getString throws when it is missing;
                    // that failure, or a failed send, leaves the result null.
                    result = submitter.settings.send("PUT", body.getString("token"), body);
                } catch (Exception e) {
                    result = null;
                }

                // No follow-up task is queued when the send failed.
                if (result != null) {
                    submitter.executor.execute(new BackgroundTask(7, submitter, currentEntry, result));
                }
                break;
            default:
                Map.Entry entry = this.entry;
                ReportSubmitter settings = this.settings;
                try {
                    String key = (String) entry.getKey();
                    ReviewState analyticsStore = settings.analyticsStore;
                    // Locking the store keeps the read, the key check, the copy and the save
                    // together, against other code that locks the same object.
                    synchronized (analyticsStore) {
                        JSONObject eventReceipts = ((JSONObject) analyticsStore.state).optJSONObject("analyticsReceipts");

                        // When the receipts object or the key is absent, nothing is saved.
                        if (eventReceipts != null && eventReceipts.has(key)) {
                            // The removal is made on the object returned by copyState and then
                            // stored with saveState, so the live state is not edited key by key.
                            JSONObject updatedState = analyticsStore.copyState();
                            ReviewState.getOrCreateObject(updatedState, "analyticsReceipts").remove(key);
                            analyticsStore.saveState(updatedState);
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }

    }
}
