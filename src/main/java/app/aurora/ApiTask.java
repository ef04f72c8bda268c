/*
 * Runs one of four background actions for a ReportSubmitter, chosen by mode. Mode 0 sends a GET
 * for the argument through the submitter's settings and queues the result on its executor as
 * BackgroundTask 8. Mode 1 marks the store as opened in the review state, then posts a
 * ReviewStoreRunnable on the main handler. Mode 2 reads a pending prompt and posts it in a
 * SettingsTask. Any other mode checks tryConsumeDailyGet, then either schedules a mode-0 task on
 * the disk executor or posts a refusal to the main thread. Exceptions from the network call and
 * the review state are caught, not thrown.
 */
package app.aurora;

import org.json.JSONObject;

import app.alerts.task.BackgroundTask;
import app.rating.ReviewState;

public final class ApiTask implements Runnable {
    public final int mode;
    public final ReportSubmitter owner;
    public final String argument;

    public ApiTask(ReportSubmitter owner, String argument, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        ReportSubmitter reportSubmitter = this.owner;
        switch (this.mode) {
            case 0: {
                String argument = this.argument;
                reportSubmitter.getClass();
                ResultInfo resultInfo = null;
                try {
                    // On failure resultInfo stays null, and BackgroundTask 8 is still queued, so the
                    // caller always gets a response.
                    resultInfo = reportSubmitter.settings.send("GET", argument, null);
                } catch (Exception ignored) {
                }
                BackgroundTask responseTask = new BackgroundTask(8, reportSubmitter, argument, resultInfo);
                reportSubmitter.executor.execute(responseTask);
                return;
            }
            // Mode 1 posts ReviewStoreRunnable 6 only when a review state exists and
            // markStoreOpened returns true; a missing store, a false result or an exception ends
            // the task with nothing posted.
            case 1: {
                String argument = this.argument;
                reportSubmitter.getClass();
                try {
                    ReviewState reviewState = reportSubmitter.analyticsStore;
                    if (reviewState == null || !reviewState.markStoreOpened(argument)) {
                        return;
                    }
                } catch (Exception ignored) {
                    return;
                }
                reportSubmitter.mainHandler.post(new ReviewStoreRunnable(reportSubmitter, 6));
                return;
            }
            // Mode 2 posts a SettingsTask on every path, with a null JSON object when there is no
            // review state or the lookup throws, so the main thread gets a reply either way.
            case 2: {
                String argument = this.argument;
                reportSubmitter.getClass();
                JSONObject jSONObject = null;
                try {
                    ReviewState reviewState = reportSubmitter.analyticsStore;
                    if (reviewState != null) {
                        jSONObject = reviewState.getPendingPrompt(argument);
                    }
                } catch (Exception ignored) {
                }
                reportSubmitter.mainHandler.post(new SettingsTask(reportSubmitter, jSONObject, argument));
                return;
            }
            // Any mode other than 0, 1 or 2 is a gated fetch: tryConsumeDailyGet decides whether
            // it may run, and an exception counts as a refusal.
            default: {
                reportSubmitter.getClass();
                boolean allowed;
                try {
                    ReviewState reviewState = reportSubmitter.analyticsStore;
                    allowed = reviewState != null && reviewState.tryConsumeDailyGet();
                } catch (Exception ignored) {
                    allowed = false;
                }
                if (allowed) {
                    // The GET itself runs as a new mode-0 task on the disk executor with the same
                    // argument.
                    reportSubmitter.diskExecutor.execute(new ApiTask(reportSubmitter, this.argument, 0));
                } else {
                    // A refusal is reported on the main thread with ReviewStoreRunnable 2.
                    reportSubmitter.mainHandler.post(new ReviewStoreRunnable(reportSubmitter, 2));
                }
                return;
            }
        }
    }
}
