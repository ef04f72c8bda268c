/*
 * Runs a deferred continuation chosen by kind against the target object, with flag carrying a
 * boolean outcome. Depending on kind, it clears the settings screen's custom background state and
 * reports a failure, decides whether a report may be sent after an upload, forwards the flag to a
 * callback adapter or API client, or acts once on the alert setup dialog's notification choice.
 */
package app.aurora;

import android.content.ActivityNotFoundException;
import android.widget.Toast;

import app.dispatch.ApiClient;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class DeferredCallback implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public DeferredCallback(Object object, boolean z, int n) {
        this.kind = n;
        this.target = object;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsFragment settingsFragment = ((FragmentCallbacks)this.target).fragment;
                settingsFragment.customBackground = false;
                // The label and toast need an attached fragment, since requireContext throws once
                // it is detached; customBackground is cleared either way, and a false flag shows
                // the open-failed toast.
                if (settingsFragment.isAdded()) {
                    settingsFragment.updateBackgroundLabel();
                    if (!this.flag) {
                        Toast.makeText(settingsFragment.requireContext(), R.string.background_open_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                return;

            case 1:
                ReportSubmitter submitter = (ReportSubmitter) target;
                submitter.uploading = false;
                // A report is sent only when flag is true, analytics were sent, the current
                // activity may show the prompt and the session has lasted at least 10000 ms (10
                // seconds); uploading is cleared in every case.
                if (flag && submitter.sentAnalytics
                        && submitter.canShowPrompt((MainActivity) submitter.currentActivity.get())
                        && submitter.session.durationMillis >= 10000L) {
                    submitter.sendReport(null);
                }
                return;

            case 2:
                Boolean result2 = flag;
                ((CallbackAdapter) target).onResult(result2);
                return;

            case 3:
                AlertSetupDialog dialog = (AlertSetupDialog) target;
                // The dirty flag makes only the first run act on the dialog; later runs return at
                // once.
                if (dialog.dirty) return;
                dialog.dirty = true;
                if (flag) {
                    // The requested preference is stored before the system permission request is
                    // launched.
                    AppPrefs.getInstance(dialog.requireContext());
                    AppPrefs.getPrefs().edit().putBoolean("notifications_permission_requested", true).apply();
                    dialog.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                } else {
                    // Otherwise open the app's notification settings.
                    try {
                        // If no activity can handle the settings intent, the exception is ignored,
                        // leaving the dialog with dirty set and nothing opened.
                        dialog.startActivity(
                                AppUtils.notificationSettingsIntent(
                                        dialog.requireContext()));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return;

            default:
                Boolean result = flag;
                ((ApiClient) target).onResult(result);
        }
    }
}
