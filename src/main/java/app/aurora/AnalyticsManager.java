/*
 * Collects app usage analytics as the application's activity-lifecycle listener and a process-wide
 * singleton reached through static entry points. Static trackers read the volatile instance once,
 * return early when tracking is off, and push work through enqueue onto one single-threaded
 * executor, so stored events are written in submission order; only the install task runs on the
 * separate ioExecutor. Lifecycle callbacks run on the main thread and keep the started-activity
 * set, pause times and main-handler timers that restart, time out and stop sessions. init lazily
 * builds the store, uploader and session that queued tasks read.
 */
package app.aurora;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.alerts.task.LoadTask;
import app.dispatch.ResumeTask;
import app.network.NetworkCallbackListener;
import app.prefs.MultiRoleHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by getInstance and volatile so trackers on any thread see it; each static method copies
     * it once into a local so one call works on one consistent value.
     */
    public static volatile AnalyticsManager instance;

    public final Context context;
    /**
     * A single thread, so tasks from the constructor, enqueue and trySend run one at a time in the
     * order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A separate thread, so the install task does not wait behind queued event writes.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Identity-based set of started, not yet stopped activities, so equals overrides cannot merge
     * two distinct activities; emptying it arms the stop check.
     */
    public final Set<Activity> activeActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    public final String databaseName;

    public EventStore storage;
    public volatile EventUploader api;
    public AnalyticsTracker session;

    public String installationId;
    public Activity resumedActivity;
    public long lastPausedElapsed;
    public long lastPausedTime;
    /**
     * The AuroraWidgetHelper.stateVersion the current session was built for; it starts at -1, and
     * any later change makes init build a new session.
     */
    public long sessionConfigVersion = -1L;
    public boolean networkCallbackRegistered;
    public boolean started;

    /**
     * Current screen; starts at "navigation", and setScreen replaces it only with names listed in
     * AnalyticsParams.SCREENS.
     */
    public final AtomicReference<String> screenName = new AtomicReference<>("navigation");

    public final EventRunnable sessionTimeoutTask = new EventRunnable(this, 0);
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();

    public String pendingScreen;
    public String pendingTitle;
    public String activityName;
    /**
     * Elapsed-realtime deadline for pendingScreen and pendingTitle, set 5000 ms ahead by
     * markPendingNavigation.
     */
    public long pendingUntil;

    public final EventRunnable stopCheckTask = new EventRunnable(this, 1);
    public final ResumeTask sessionRestartTask = new ResumeTask(this, 3);
    /**
     * Guards sendInstall so the install task is queued at most once per manager.
     */
    public final AtomicBoolean installSent = new AtomicBoolean();


    /**
     * The queued task is the first on the single executor thread, so it runs before any task
     * queued later.
     */
    public AnalyticsManager(Context context) {
        this.context = context;
        this.databaseName = "app-events.db";
        executor.execute(new EventRunnable(this, 2));
    }

    /**
     * Acts only when the link's "ref" value passes AnalyticsParams.isValidId; the removal is
     * queued so it stays in order with other storage work.
     */
    public static void trackDeepLink(JSONObject deepLink) {
        AnalyticsManager manager = instance;
        if (manager == null || deepLink == null || !isEnabled()) {
            return;
        }
        String id = deepLink.optString("ref");
        if (AnalyticsParams.isValidId(id)) {
            // The purchase attempt the link belongs to is over: its pending record is dropped.
            manager.enqueue(() -> manager.storage.removeMetadata("purchase_attempt_" + id));
        }
    }

    /**
     * Gate checked by the entry points here; it mirrors AuroraWidgetHelper.active, so changing
     * that flag turns tracking on or off without reinitialising.
     */
    public static boolean isEnabled() {
        if (AuroraWidgetHelper.active) {
            return true;
        }
        return false;
    }

    /**
     * Records only "tap" and "banner_impression". The full event is built first, and only its
     * "properties" object is flattened into the map for the queued task, stamped with wall-clock
     * time. If building or reading the JSON throws, nothing is queued.
     */
    public static void trackBannerEvent(Map banner, String event, String cta) {
        AnalyticsManager instance = AnalyticsManager.instance;
        if (instance != null && isEnabled() && ("tap".equals(event) || "banner_impression".equals(event))) {
            long elapsedRealTime = System.currentTimeMillis();
            try {
                JSONObject json = AnalyticsParams.buildEvent(1L, event, cta, "enlil_banner", banner, elapsedRealTime);
                JSONObject properties = json.getJSONObject("properties");
                LinkedHashMap map = new LinkedHashMap();
                Iterator<String> iterator = properties.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = properties.get(key);
                    map.put(key, value);
                }
                instance.enqueue(new AnalyticsTask(instance, event, cta, map, elapsedRealTime, 1));
            } catch (Exception e) {
                // Drop malformed banner metadata.
            }
        }
    }

    /**
     * Records an app open from a notification or a VIEW deep link, with one open id per launch.
     * The id is looked up in the intent, then in the saved state, and only then derived. It is
     * written back into the intent so a recreated activity reports the same id.
     */
    public static void handleIntent(Activity activity, Intent intent, Bundle savedInstanceState) {
        if (instance == null || !isEnabled() || intent == null) {
            return;
        }
        AnalyticsManager analytics = instance;
        // A notification is recognised by an explicit flag, a push message id extra, or an action
        // under the app's package-prefixed NOTIFICATION namespace; for example, package com.x with
        // action com.x.NOTIFICATION.alert qualifies.
        boolean isNotification = intent.getBooleanExtra("from_notification", false) ||
                intent.hasExtra("google.message_id") ||
                intent.hasExtra("gcm.message_id") ||
                intent.getAction() != null && intent.getAction().startsWith(activity.getPackageName() + ".NOTIFICATION.");
        boolean isDeepLink = "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null;
        if (!isNotification && !isDeepLink) {
            return;
        }
        String openId = intent.getStringExtra("aurora.analytics.open");
        if (openId == null && savedInstanceState != null) {
            openId = savedInstanceState.getString("aurora.analytics.open");
        }
        if (openId == null) {
            String messageId = intent.getStringExtra("google.message_id");
            if (messageId == null) {
                messageId = intent.getStringExtra("gcm.message_id");
            }
            // If it's a notification but has no ID, fall back to the action
            if (messageId == null && isNotification && intent.getAction() != null && intent.getAction().startsWith(activity.getPackageName() + ".NOTIFICATION.")) {
                messageId = intent.getAction();
            }
            // Hashing the message id maps repeated deliveries of one message to the same open id:
            // SHA-256 gives 32 bytes, which unwrapped Base64 turns into a 44-character string.
            // With no message id, or if hashing fails, a random UUID is used.
            try {
                openId = messageId == null ? UUID.randomUUID().toString() : Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(messageId.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            } catch (Exception e) {
                openId = UUID.randomUUID().toString();
            }
        }
        intent.putExtra("aurora.analytics.open", openId);
        // An intent that is both a notification and a deep link is reported as push.
        String source = isNotification ? "push" : "deep_link";
        
        LinkedHashMap eventParams = AnalyticsParams.singletonMap(source, "source");
        String type = intent.getStringExtra("notification_type");
        eventParams.put("notification_type", type);
        // A missing type is reported as "unknown"; notification_id stays null when the extra is
        // absent.
        if (eventParams.get("notification_type") == null) eventParams.put("notification_type", "unknown");
        eventParams.put("notification_id", intent.getStringExtra("notification_id"));
        // Both clocks are read now on the calling thread, so the recorded time is not delayed by
        // the queue.
        long timeSince = SystemClock.elapsedRealtime();
        long timestamp = System.currentTimeMillis();
        
        analytics.enqueue(new AlertSaveTask(analytics, openId, source, timeSince, timestamp, isNotification, eventParams));
    }

    /**
     * Remembers the tab an upcoming navigation opens, with its deep link, for 5000 ms of elapsed
     * realtime; tab names not in SCREENS are ignored.
     */
    public static void markPendingNavigation(String targetTab, String deepLink) {
        AnalyticsManager instance = AnalyticsManager.instance;
        if (instance == null || !isEnabled() || !AnalyticsParams.SCREENS.contains(targetTab)) {
            return;
        }
        instance.pendingScreen = targetTab;
        instance.pendingTitle = deepLink;
        instance.pendingUntil = SystemClock.elapsedRealtime() + 5000L;
    }

    /**
     * Synchronized so concurrent first calls create only one manager; it keeps the application
     * context, so the singleton holds no activity.
     */
    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unlike the trackers, this skips the isEnabled check, so the screen name stays current while
     * tracking is off.
     */
    public static void setScreen(String screenName) {
        AnalyticsManager instance = AnalyticsManager.instance;
        if (instance != null && AnalyticsParams.SCREENS.contains(screenName)) {
            instance.screenName.set(screenName);
        }
    }

    /**
     * Scans fragments from the last added back to the first and skips any that are not resumed. A
     * resumed DialogFragment with a showing dialog decides the result: a ForecastTrendDialog
     * without a true "cloud" argument gives solar_wind or kp_chart, and any other gives "other".
     * Otherwise child fragments are searched the same way. Null means nothing matched at any
     * depth, and both array entries always hold the same value.
     */
    public static String[] getVisibleScreen(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        int count = fragments.size();
        for (int i = count - 1;
             i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.isResumed()) {
                if (fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        if (fragment instanceof ForecastTrendDialog && (fragment.getArguments() == null || !fragment.getArguments().getBoolean("cloud"))) {
                            boolean isSolar = fragment.getArguments() != null && fragment.getArguments().getBoolean("solar");
                            // Differentiate the solar wind chart from the Kp chart
                            String screenIdentifier = isSolar ? "solar_wind" : "kp_chart";
                            return new String[]{screenIdentifier, screenIdentifier};
                        }
                        return new String[]{"other", "other"};
                    }
                }
                String[] nestedResult = getVisibleScreen(fragment.getChildFragmentManager());
                if (nestedResult != null) {
                    return nestedResult;
                }
            }
        }
        return null;
    }


    /**
     * Properties are built for a "tap" event, and only names in AnalyticsParams.ELEMENTS are
     * queued, with the wall time taken before building; a JSON error drops the tap.
     */
    public static void trackTap(String eventName, LinkedHashMap extra) {
        AnalyticsManager instance = AnalyticsManager.instance;
        if (instance == null || !isEnabled()) return;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            JSONObject json = AnalyticsParams.buildProperties("tap", null, eventName, extra);
            Map map = new LinkedHashMap();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, json.get(key));
            }
            if (AnalyticsParams.ELEMENTS.contains(eventName)) {
                instance.enqueue(new EventRetryTask(instance, eventName, map, currentTimeMillis));
            }
        } catch (Exception e) {
            // Drop events with malformed params.
        }
    }

    /**
     * Like trackBannerEvent, but always a "tap" with the caller's timestamp; an event without a
     * properties object still queues, with an empty map.
     */
    public static void trackTapEvent(String id, String event, LinkedHashMap options, long timestampMillis) {
        AnalyticsManager manager = instance;
        if (manager == null || !isEnabled()) return;
        try {
            JSONObject json = AnalyticsParams.buildEvent(1L, "tap", id, event, options, timestampMillis);
            JSONObject props = json.optJSONObject("properties");
            LinkedHashMap map = new LinkedHashMap();
            if (props != null) {
                Iterator<String> it = props.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    map.put(k, props.get(k));
                }
            }
            manager.enqueue(new AnalyticsTask(manager, id, event, map, timestampMillis, 0));
        } catch (Exception e) {
            // Drop events with malformed params.
        }
    }

    /**
     * Depth-first search for an InfoFragment that only passes through children that are resumed
     * and whose view is shown, so hidden subtrees never count.
     */
    public static boolean hasVisiblePaywall(Fragment fragment) {
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child.isResumed() && child.getView() != null && child.getView().isShown()) {
                if (child instanceof InfoFragment || hasVisiblePaywall(child)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Removing before posting keeps at most one pending copy of the timeout task; it is posted
     * without delay, so it runs on the next main-loop pass.
     */
    public final void restartSessionTimer() {
        handler.removeCallbacks(sessionTimeoutTask);
        handler.post(sessionTimeoutTask);
    }

    /**
     * Returns true when tracking is off, false when no uploader is obtained or anything throws,
     * and otherwise the uploader's flush result. It blocks until the executor hands back the
     * uploader, so a call on that executor's own thread would wait behind itself forever.
     */
    public final boolean trySend(ForecastSource fc) {
        if (!isEnabled()) {
            return true;
        }
        // Read before the wait, so the source carries the state version seen when the flush was
        // requested.
        long version = AuroraWidgetHelper.stateVersion;
        try {
            EventUploader api = (EventUploader) executor.submit(new LoadTask(this, 1)).get();
            if (api != null) {
                KpForecastSource forecastSource = new KpForecastSource();
                forecastSource.cachedForecast = this;
                forecastSource.cachedJson = fc;
                forecastSource.fetchedAt = version;
                return api.flush(forecastSource);
            }
        } catch (Exception e) {
            // Drop flush exceptions.
        }
        return false;
    }

    /**
     * Needs the session built by init. An inactive session is enabled again: it keeps its id if
     * idle for under 1800000 ms, and otherwise gets a new id, seq 0 and a session_start. For
     * example, a last event at 1,000,000 and a call at 2,900,000 leave a 1,900,000 ms gap, so a
     * new session starts. Stored receipts are drained on every call.
     */
    public final void startSession(String triggerType, long elapsedRealTime, long currentTimeMillis) throws IOException, JSONException {
        if (!session.enabled) {
            session.enabled = true;
            // A new session starts when none exists or the last one has been idle for 30 minutes
            if (session.sessionId == null || session.lastEventTime < 0 || elapsedRealTime - session.lastEventTime < 1800000L) {
                if (session.sessionId == null) {
                    session.sessionId = UUID.randomUUID().toString();
                    session.eventSeq = 0L;
                    session.sendEvent("session_start", null, null, AnalyticsParams.singletonMap(triggerType, "source"), currentTimeMillis);
                }
            } else {
                session.sessionId = UUID.randomUUID().toString();
                session.eventSeq = 0L;
                session.sendEvent("session_start", null, null, AnalyticsParams.singletonMap(triggerType, "source"), currentTimeMillis);
            }
            // Reset to -1, so a later start keeps the current id unless this time is set again.
            session.lastEventTime = -1L;
        }
        storage.drainReceipts(session);
    }

    /**
     * Builds once each the store, the installation id with the uploader, and the session. The
     * session is rebuilt whenever stateVersion differs from the one it was made for. The method
     * then tries to schedule upload work and registers a single network callback.
     */
    public final void init() {
        if (!isEnabled()) {
            return;
        }
        if (storage == null) {
            storage = new EventStore(context, databaseName);
        }
        if (api == null) {
            EventStore store = storage;
            Context ctx = context;
            String installationIdFromPrefs;
            // Locking the store makes the read-then-write of the installation id atomic, so
            // concurrent callers here cannot persist two different ids.
            synchronized (store) {
                String existingUuid = store.getMetadata("installation", null);
                if (AnalyticsParams.isValidId(existingUuid)) {
                    installationIdFromPrefs = existingUuid;
                } else {
                    // Id order is the stored metadata, then the id EntitlementReader reports, then
                    // a fresh UUID; the chosen id is persisted so later runs reuse it.
                    try {
                        installationIdFromPrefs = new EntitlementReader(ctx, 0).getInstallationId();
                    } catch (Exception ignored) {
                        installationIdFromPrefs = existingUuid;
                    }
                    String newUuid = AnalyticsParams.isValidId(installationIdFromPrefs)
                            ? installationIdFromPrefs
                            : UUID.randomUUID().toString();
                    store.putMetadata("installation", newUuid);
                    installationIdFromPrefs = newUuid;
                }
            }
            installationId = installationIdFromPrefs;
            api = new EventUploader(storage, new EventClient(this, 2));
        }
        if (session == null || sessionConfigVersion != AuroraWidgetHelper.stateVersion) {
            sessionConfigVersion = AuroraWidgetHelper.stateVersion;
            // Cleared with the session, so a new session does not inherit the previous activity
            // name.
            activityName = null;
            session = new AnalyticsTracker(new MultiRoleHolder(this, 8));
        }
        EventClient trySendCallback = new EventClient(this, 3);
        Context context = this.context;
        // Scheduling is skipped while schedulerWarned is set; a RuntimeException from it is logged
        // rather than thrown.
        if (!WorkScheduler.schedulerWarned.get()) {
            try {
                trySendCallback.run();
            } catch (RuntimeException e) {
                WorkScheduler.logSchedulerUnavailable();
            }
        }

        if (!networkCallbackRegistered) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(new NetworkRequest.Builder().addCapability(12).build(), new NetworkCallbackListener(this, 2));
            networkCallbackRegistered = true;
        }
    }

    /** Uploads the stored events soon (the upload work runs once the device is online). */
    public final void flushPending() {
        if (!isEnabled() || WorkScheduler.schedulerWarned.get()) return;
        try {
            new EventClient(this, 1).run();
        } catch (RuntimeException e) {
            WorkScheduler.logSchedulerUnavailable();
        }
    }

    /**
     * compareAndSet lets only the first caller through even when several race.
     */
    public final void sendInstall() {
        if (!isEnabled()) {
            return;
        }
        if (!installSent.compareAndSet(false, true)) {
            return;
        }
        EventRunnable runnable = new EventRunnable(this, 3);
        ioExecutor.execute(runnable);
    }

    /**
     * Captures stateVersion at enqueue time and passes it with the task to the single executor, so
     * tasks run in order and each knows the state it was queued under; nothing is queued while
     * tracking is off.
     */
    public final void enqueue(ThrowingTask task) {
        if (!isEnabled()) {
            return;
        }
        long version = AuroraWidgetHelper.stateVersion;
        executor.execute(new LocalOperationRunnable(this, version, task));
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reports the launching intent first, then follows fragment lifecycles of FragmentActivity
        // instances; true extends the callbacks to nested child fragments.
        AnalyticsManager.handleIntent(activity, activity.getIntent(), savedInstanceState);

        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            FragmentManager fm = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
            fm.registerFragmentLifecycleCallbacks(new CallbackDispatcher(this, 1), true);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activeActivities.remove(activity);
        // Clears the reference so the singleton does not keep a destroyed activity reachable.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        lastPausedElapsed = SystemClock.elapsedRealtime();
        lastPausedTime = System.currentTimeMillis();

        long timestamp = lastPausedElapsed;
        // Elapsed realtime is used so the stored pause time is not shifted by wall-clock changes.
        // The pause time counts as the last tap of the session (the app role of
        // TransportContextWriter, whose file is datatransport library code).
        enqueue(() -> {
            // The first pause after a session is enabled sets lastTapTime; later pauses leave it
            // alone until it is reset below zero.
            AnalyticsTracker tracker = session;
            if (tracker.enabled && tracker.lastTapTime < 0) {
                tracker.lastTapTime = timestamp;
            }
        });
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Both clocks are read on the main thread and passed to the queued session task, then the
        // timeout timer is restarted.
        resumedActivity = activity;
        long time = SystemClock.elapsedRealtime();
        long resumedTime = System.currentTimeMillis();
        enqueue(new SessionTask2(this, time, resumedTime, 0));
        restartSessionTimer();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving the open id lets handleIntent reuse it when the activity is recreated from saved
        // state, so one open is not counted twice.
        String openId = activity.getIntent().getStringExtra("aurora.analytics.open");
        if (openId != null) {
            outState.putString("aurora.analytics.open", openId);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Every start cancels a pending stop check, so moving between activities within 700 ms
        // does not end the session. Only the manager's first start goes further: it reschedules
        // sessionRestartTask 30000 ms later and queues the install event, both skipped while
        // tracking is off.
        activeActivities.add(activity);
        handler.removeCallbacks(stopCheckTask);
        if (started) {
            return;
        }
        started = true;
        SystemClock.elapsedRealtime();
        System.currentTimeMillis();
        Handler handler = this.handler;
        ResumeTask sessionRestart = sessionRestartTask;
        handler.removeCallbacks(sessionRestart);
        Handler handler2 = this.handler;
        long duration = 30000L;
        if (!isEnabled()) {
            return;
        }
        handler2.postDelayed(sessionRestart, duration);
        sendInstall();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        activeActivities.remove(activity);
        // The stop check is armed only when no started activity remains and the stop is not a
        // configuration change such as rotation.
        if (activeActivities.isEmpty() && !activity.isChangingConfigurations()) {
            handler.postDelayed(stopCheckTask, 700L);
        }
    }
}
