package app.aurora;

import android.content.Context;

/**
 * Listener of the settings sync that a token registration starts (TaskRunnable kind 25): the
 * sync's result is the registration's result for that token and upload revision.
 */
public final class SyncCallback implements ToggleListener {
    public final Context context;
    public final String token;
    public final long revision;

    public SyncCallback(Context context, String token, long revision) {
        this.context = context;
        this.token = token;
        this.revision = revision;
    }

    @Override
    public final void onToggled(boolean success) {
        FcmRegistrar.onSyncResult(context, token, success, revision);
    }
}
