package app.aurora;

import android.content.Context;

/**
 * One FCM token fetch started by FcmRegistrar.fetchFcmToken: the upload revision it started
 * under, the application context and the job's callback. ApiClient kind 17 receives it with the
 * token and saves the token only while generation is still FcmRegistrar.uploadRevision.
 */
public final class RegistrationTask {
    public final long generation;
    public final Context context;
    public final JobCallback callback;

    public RegistrationTask(long generation, Context context, JobCallback callback) {
        this.generation = generation;
        this.context = context;
        this.callback = callback;
    }
}
