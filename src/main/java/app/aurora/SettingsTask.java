/*
 * Handles a review-prompt response in two steps, with the step chosen by which constructor was
 * used. Mode 0 checks the response against the submitter's current token and the current activity.
 * A "system" response is then sent straight away, unless a launch is pending. Any other response
 * is marked as uploading and handed to the executor as mode 1. Mode 1 marks the prompt as shown in
 * the analytics store off the main thread. It then posts a ReviewPromptTask with that outcome to
 * the main handler.
 */
package app.aurora;

import com.welvabex.auroraalerts.MainActivity;

import org.json.JSONObject;

public final class SettingsTask implements Runnable {

    public final ReportSubmitter settings;
    public final JSONObject response;
    public final String key;
    public final int mode;
    public SettingsTask(ReportSubmitter settings, String key, JSONObject response) {
        // The argument order (key before response) selects mode 1; the other constructor, with
        // response before key, selects mode 0.
        mode = 1;
        this.settings = settings;
        this.key = key;
        this.response = response;
    }

    public SettingsTask(ReportSubmitter settings, JSONObject response, String key) {
        mode = 0;
        this.settings = settings;
        this.response = response;
        this.key = key;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ReportSubmitter s = settings;
                JSONObject d = response;
                String expected = key;
                // Cleared first, so every response that is rejected below leaves the submitter out
                // of the uploading state.
                s.uploading = false;
                // A response whose key differs from the submitter's current token is treated as
                // stale and ignored; expected must be non-null here.
                if (d != null && expected.equals(s.token) && s.canShowPrompt((MainActivity) s.currentActivity.get())) {
                    if ("system".equals(d.optString("kind"))) {
                        // A "system" response that arrives while a launch is pending is dropped,
                        // with uploading already false.
                        if (!s.pendingLaunch) {
                            s.sendReport(d);
                            break;
                        }
                    } else {
                        s.uploading = true;
                        String id = d.optString("key");
                        s.executor.execute(new SettingsTask(s, id, d));
                    }
                }
                break;
            }
            default: {
                String id = key;
                ReportSubmitter s = settings;
                boolean shown;
                try {
                    // A failure to record the prompt counts as not shown, and the prompt task is
                    // still posted with that value.
                    shown = s.analyticsStore.markPromptShown(id);
                } catch (Exception e) {
                    shown = false;
                }
                s.mainHandler.post(new ReviewPromptTask(s, shown, response, id));
                return;
            }
        }
    }
}
