/*
 * Decides whether to show the rating dialog once a report upload has answered. It clears the
 * submitter's uploading flag, then shows a RatingDialogFragment carrying key only when force is
 * set, the response token equals the submitter's current token, and the submitter allows a prompt
 * on the current MainActivity.
 */
package app.aurora;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.MainActivity;

import org.json.JSONObject;

public final class ReviewPromptTask implements Runnable {

    public final ReportSubmitter submitter;
    public final boolean force;
    public final JSONObject response;
    public final String key;

    public ReviewPromptTask(ReportSubmitter submitter, boolean force, JSONObject response, String key) {
        this.submitter = submitter;
        this.force = force;
        this.response = response;
        this.key = key;
    }

    @Override
    public final void run() {
        ReportSubmitter submitter = this.submitter;
        boolean force = this.force;
        JSONObject response = this.response;
        String key = this.key;
        // Cleared first, so the flag resets even when no dialog is shown.
        submitter.uploading = false;
        if (force
                && response.optString("token").equals(submitter.token)
                && submitter.canShowPrompt((MainActivity) submitter.currentActivity.get())) {
            FragmentManager fm = ((MainActivity) submitter.currentActivity.get()).getSupportFragmentManager();
            // Showing after state is saved would throw, and the tag check keeps a second
            // "need-review" dialog from stacking on one already present.
            if (!fm.isStateSaved() && fm.findFragmentByTag("need-review") == null) {
                RatingDialogFragment fragment = new RatingDialogFragment();
                Bundle args = new Bundle();
                args.putString("key", key);
                fragment.setArguments(args);
                fragment.show(fm, "need-review");
            }
        }
    }
}
