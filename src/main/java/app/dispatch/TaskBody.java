package app.dispatch;

import androidx.activity.result.ActivityResultCallback;

import app.aurora.FailureListener;
import app.aurora.FcmRegistrar;
import app.aurora.RequestConfig;
import app.aurora.SettingsFragment2;
import app.aurora.SettingsSync;

import org.json.JSONObject;

/**
 * Callback holder switched on kind: 1 is SettingsFragment2's POST_NOTIFICATIONS result, 18 is the
 * reply to a queued settings request (RequestConfig) fetched by FetchAsyncTask.
 */
public final class TaskBody implements FailureListener, ActivityResultCallback<Boolean> {
    public final Object target;
    public final int kind;

    public TaskBody(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * A granted permission starts the token registration; either way the controls and the status
     * icon are re-read.
     */
    @Override
    public void onActivityResult(Boolean granted) {
        SettingsFragment2 fragment = (SettingsFragment2) target;
        if (Boolean.TRUE.equals(granted) && fragment.getContext() != null) {
            FcmRegistrar.fetchFcmToken(fragment.requireContext().getApplicationContext(), null);
        }
        fragment.refreshContent();
    }

    /**
     * The body is the settings.php JSON reply; a failed fetch ("UNDEFINED"), unparsable text or
     * "success":false count as no result.
     */
    @Override
    public void onResult(int reason, String body) {
        RequestConfig request = (RequestConfig) target;
        JSONObject result = null;
        try {
            JSONObject json = new JSONObject(body);
            if (json.optBoolean("success", true)) result = json;
        } catch (Exception ignored) {
        }
        SettingsSync.onResponse(request, result);
    }
}
