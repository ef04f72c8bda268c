package app.aurora;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.constraints.TaskRunnable;
import app.dispatch.ApiClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FcmRegistrar {
    public static final Object LOCK = new Object();
    public static final HashMap pendingCallbacks = new HashMap();
    public static String currentToken;
    public static boolean registrationPending;
    public static long uploadRevision;

    /**
     * Adds one to the stored upload revision under LOCK, so callers of this method never read the
     * same old value and write the same new one. A sync started with an older revision is then not
     * confirmed in onSyncResult.
     */
    public static void markRegistrationState(SharedPreferences sharedPreferences, SharedPreferences.Editor editor, boolean bumpRevision, boolean markPending) {
        synchronized (LOCK) {
            if (bumpRevision) {
                editor.putLong("gps_upload_revision", sharedPreferences.getLong("gps_upload_revision", 0L) + 1);
            }
            if (markPending) {
                editor.putBoolean("fcm_registration_pending", true);
            }
            editor.apply();
        }
    }

    /**
     * Schedules the registration job first. The startup task runs inline on the main thread and is
     * posted to the main looper from any other thread.
     */
    public static void runOnMainLooper(Context context) {
        Context applicationContext = context.getApplicationContext();
        AuroraWidgetHelper.scheduleRegistrationJob(applicationContext);
        DeferredStartupTask deferredStartupTask = new DeferredStartupTask(applicationContext, 2);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deferredStartupTask.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deferredStartupTask);
        }
    }

    public static void fetchFcmToken(Context context, JobCallback jobCallback) {
        Context applicationContext = context.getApplicationContext();
        long revision;
        // The revision is read under LOCK before the token fetch starts. That fetch value is what
        // onSyncResult later compares with the stored revision.
        synchronized (LOCK) {
            revision = uploadRevision;
        }
        try {
            RegistrationTask registrationTask = new RegistrationTask(revision, applicationContext, jobCallback);
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            // The token is fetched on Firebase's executor and handed to the registration task when done
            ApiClient onCompleteHandler = new ApiClient(registrationTask, 17);
            firebaseMessaging.getToken().addOnCompleteListener(onCompleteHandler);
        } catch (Exception ex) {
            onSyncFailed(applicationContext, jobCallback);
        }
    }

    /**
     * Invalid tokens answer false at once. For a known token, an already cleared pending flag
     * answers true without any network work. The flag defaults to true, so a missing flag counts
     * as pending.
     */
    public static void requestRegistration(Context context, JobCallback jobCallback) {
        AppPrefs instance = AppPrefs.getInstance(context);
        instance.getClass();
        String token = AppPrefs.getTagToken();
        if (!isValidToken(token)) {
            if (jobCallback != null) {
                jobCallback.onToggled(false);
                return;
            }
            return;
        }
        if (token.equals(currentToken)) {
            instance.getClass();
            if (!AppPrefs.getPrefs().getBoolean("fcm_registration_pending", true)) {
                if (jobCallback != null) {
                    jobCallback.onToggled(true);
                    return;
                }
                return;
            }
        }
        // Requests are merged per token. While a request for this token is open, the callback only
        // joins its list and no new task starts.
        HashMap hashMap = pendingCallbacks;
        List list = (List) hashMap.get(token);
        if (list != null) {
            if (jobCallback != null) {
                list.add(jobCallback);
                return;
            }
            return;
        }
        // The list is created even without a callback, so later requests for the same token still
        // merge into it.
        ArrayList arrayList = new ArrayList();
        if (jobCallback != null) {
            arrayList.add(jobCallback);
        }
        hashMap.put(token, arrayList);
        // The pending flag is committed synchronously before the job is scheduled, so the job sees
        // it set.
        AppPrefs.getPrefs().edit().putBoolean("fcm_registration_pending", true).commit();
        AuroraWidgetHelper.scheduleRegistrationJob(context);
        TaskRunnable taskRunnable = new TaskRunnable(instance, token, context);
        ArrayDeque pendingTasks = SettingsSync.pendingTasks;
        pendingTasks.add(taskRunnable);
        // Drain queued tasks until the sync reports it is busy
        while (!SettingsSync.hasPending() && !pendingTasks.isEmpty()) {
            ((Runnable) pendingTasks.remove()).run();
        }
    }

    /**
     * Rejects null, blank text and the literal string "null".
     */
    public static boolean isValidToken(String token) {
        return (token == null || token.trim().isEmpty() || "null".equals(token)) ? false : true;
    }

    public static void onSyncFailed(Context context, JobCallback jobCallback) {
        AppPrefs instance = AppPrefs.getInstance(context);
        instance.getClass();
        SharedPreferences prefs = AppPrefs.getPrefs();
        prefs.edit().putBoolean("fcm_registration_pending", true).commit();
        BackgroundTasks.runInBackground("sdk_fetch_failed", null);
        AuroraWidgetHelper.scheduleRegistrationJob(context);
        if (jobCallback != null) {
            jobCallback.onToggled(false);
        }
    }

    /**
     * The callbacks are removed before anything else. A token with no list has been answered
     * already or was never requested, so its result is dropped.
     */
    public static void onSyncResult(Context context, String token, boolean success, long revision) {
        List list = (List) pendingCallbacks.remove(token);
        if (list == null) {
            return;
        }
        boolean confirmed = false;
        boolean equals;
        AppPrefs instance = AppPrefs.getInstance(context);
        synchronized (LOCK) {
            instance.getClass();
            equals = token.equals(AppPrefs.getTagToken());
            if (success && equals) {
                // Confirmed only if the sync succeeded, the token is still the stored one and the
                // revision is still the stored revision.
                confirmed = revision == AppPrefs.getPrefs().getLong("gps_upload_revision", 0L);
            }
            // A result for a token that has since been replaced leaves the pending flag alone.
            if (equals) {
                if (confirmed) {
                    currentToken = token;
                    AppPrefs.getPrefs().edit().putBoolean("fcm_registration_pending", false).commit();
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
                    if (jobScheduler != null) {
                        jobScheduler.cancel(1096110662);
                    }
                } else {
                    AppPrefs.getPrefs().edit().putBoolean("fcm_registration_pending", true).commit();
                    AuroraWidgetHelper.scheduleRegistrationJob(context);
                }
            }
        }
        BackgroundTasks.runInBackground(!equals ? "superseded_token_ignored" : confirmed ? "server_sync_confirmed" : success ? "superseded_location_ignored" : "server_sync_failed", token);
        // Listeners receive the confirmed flag, so a success with a stale revision reports false.
        for (ToggleListener listener : (List<ToggleListener>) list) {
            listener.onToggled(confirmed);
        }
        // This runs after the listeners because the old list was removed above. The new request,
        // sent with a null callback, opens a fresh list for the same token.
        if (success && equals && !confirmed) {
            requestRegistration(context, null);
        }
    }
}
