/*
 * Acts as an application-wide lifecycle observer that tracks the resumed MainActivity and starts
 * review prompts, status sends and pending report uploads. Activity callbacks on the main thread
 * update resumed, startedActivities and launchTime, and post ReviewStoreRunnable tasks by mode.
 * Work on stores or the network goes to single-thread executors, so the tasks on each executor run
 * in the order they were submitted. canShowPrompt gates the prompt-related sends, and the
 * uploading and retryCount flags keep a send from starting twice.
 */
package app.aurora;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.constraints.TaskRunnable;
import app.rating.RatingStateHolder;
import app.rating.ReviewState;

import com.google.android.play.core.review.ReviewManagerFactory;

import com.welvabex.auroraalerts.AuroraAlerts;
import com.welvabex.auroraalerts.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSubmitter implements Application.ActivityLifecycleCallbacks {
    public static ReportSubmitter instance;

    public final Application application;
    public final ApiClient settings;
    public RatingStateHolder reportStore;
    public ReviewState analyticsStore;
    public final AppPrefs prefs;
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Each resume removes any pending copy before posting, and each pause removes it, so at most
     * one copy is queued at any time.
     */
    public final ReviewStoreRunnable pauseTimeoutTask;

    public final ExecutorService diskExecutor;
    public final ExecutorService networkExecutor;

    public boolean resumed;
    public boolean uploading;

    /**
     * Its current value is passed to the parser as the time argument in checkSchedule.
     */
    public final AtomicLong counter;

    public boolean firstLaunch = true;
    /**
     * launchTime starts at 0 and lastLaunchTime at -1, so the two differ after the first start.
     * sendStatusIfChanged compares them to send a status once.
     */
    public long launchTime = 0;
    public long lastLaunchTime = -1;
    /**
     * Counts activities between start and stop. When it reaches zero the app has no visible
     * activity, and the idle callback is scheduled.
     */
    public int startedActivities;

    public boolean sentInitial;
    public boolean sentAnalytics;

    /**
     * sendStatusIfChanged increments it on each status send. Any nonzero value makes sendOnResume
     * return early.
     */
    public int retryCount;
    public boolean pendingLaunch;

    /**
     * A random UUID made once per instance. It is stamped into reports as attemptLaunch, so
     * retryPendingReports queues a saved report at most once per instance.
     */
    public final String installId;
    /**
     * A weak reference, so this long-lived object does not keep a destroyed activity in memory.
     */
    public WeakReference<MainActivity> currentActivity = new WeakReference<>(null);
    /**
     * volatile, so a token written on one thread is seen by reads on another.
     */
    public volatile String token;

    public final ReviewStoreRunnable idleCallback;
    /**
     * SharedPreferences holds its listeners weakly, so this field keeps the token listener alive.
     */
    public final PrefChangeListener tokenListener;
    public final TimeRange3 session = new TimeRange3();

    /**
     * Sets up the executors and callbacks and reads the saved token. It then queues startup work
     * on executor: ReviewStoreRunnable mode 7 first, then a TaskRunnable given need-review-v1.json
     * in the no-backup directory. The single thread runs them in that order.
     */
    public ReportSubmitter(AuroraAlerts app) {
        ApiClient api = new ApiClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.diskExecutor = Executors.newSingleThreadExecutor();
        this.networkExecutor = Executors.newSingleThreadExecutor();
        this.installId = UUID.randomUUID().toString();
        counter = new AtomicLong();
        idleCallback = new ReviewStoreRunnable(this, 3);
        session.start = -1;
        pauseTimeoutTask = new ReviewStoreRunnable(this, 12);
        PrefChangeListener listener = new PrefChangeListener(this, 8);
        tokenListener = listener;
        this.application = app;
        this.settings = api;
        this.analyticsStore = null;
        prefs = AppPrefs.getInstance(app);
        String savedToken = AppPrefs.getTagToken();
        // A missing token becomes the empty string and whitespace is trimmed, so the later isEmpty
        // checks treat missing and blank tokens alike.
        token = savedToken == null ? "" : savedToken.trim();
        executor.execute(new ReviewStoreRunnable(this, 7));
        AtomicFile file = new AtomicFile(new File(app.getNoBackupFilesDir(), "need-review-v1.json"));
        executor.execute(new TaskRunnable(17, this, file));
        SharedPreferences preferences = AppPrefs.getPrefs();
        preferences.registerOnSharedPreferenceChangeListener(listener);
        // Lifecycle callbacks are registered last, after every field they read has been set.
        app.registerActivityLifecycleCallbacks(this);
    }

    // True while a dialog, an animating or fading fragment, or such a child fragment is on screen.
    public static boolean hasVisibleFragment(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Any added dialog fragment counts, even when its view is not on screen.
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                return true;
            }
            // An alpha below 0.99 catches views that are still fading in or out, as well as views
            // with a running animation.
            if (fragment.isAdded() && fragment.isVisible() && fragment.getView() != null
                    && (fragment.getView().getAnimation() != null || fragment.getView().getAlpha() < 0.99f)) {
                return true;
            }
            // Searches child fragments depth-first and stops at the first match found at any
            // depth.
            if (fragment.isAdded() && hasVisibleFragment(fragment.getChildFragmentManager())) {
                return true;
            }
        }
        return false;
    }

    public final void sendReport(JSONObject extra) {
        // Only one review flow runs at a time. The method also returns early whenever
        // canShowPrompt rejects the current activity.
        if (uploading || !canShowPrompt(currentActivity.get())) return;
        boolean noExtra = extra == null;
        RatingStateHolder store;
        try {
            Context appContext = application.getApplicationContext();
            // Uses the Application itself if getApplicationContext returns null.
            Context context = appContext != null ? appContext : application;
            store = new RatingStateHolder(ReviewManagerFactory.create(context));
        } catch (Exception ignored) {
            return;
        }
        // Set before queuing and not cleared in this method, so any further call returns early
        // while the flag stays set.
        uploading = true;
        long requestTime = System.currentTimeMillis();
        executor.execute(new AsyncCheckRunnable(this, requestTime, noExtra, extra, store));
    }

    public final void sendOnResume() {
        // Needs a non-empty token and no earlier status send. Since sendStatusIfChanged raises
        // retryCount, this path stays closed after one status send.
        if (uploading || retryCount > 0 || !canShowPrompt(currentActivity.get()) || token.isEmpty()) return;
        uploading = true;
        // The token is read once here, so the task uses the value current at call time even if the
        // preference listener changes it later.
        String tag = token;
        executor.execute(new ApiTask(this, tag, 2));
    }

    public final void sendStatusIfChanged() {
        // Example: the first start raises launchTime to 1 while lastLaunchTime is -1, so the first
        // resume sends with mode 3 and sets lastLaunchTime to 1. Later resumes find the two equal
        // and return, because launchTime rises at most once per instance.
        if (!resumed || token.isEmpty() || lastLaunchTime == launchTime) return;
        lastLaunchTime = launchTime;
        String tag = token;
        retryCount++;
        executor.execute(new ApiTask(this, tag, 3));
    }

    public final void retryPendingReports() throws IOException, JSONException {
        RatingStateHolder store = this.reportStore;
        // System reports need both stores. The analytics outbox below is processed whenever
        // analyticsStore exists.
        if (store != null && analyticsStore != null) {
            String install = installId;
            String tag = token;
            Map<String, JSONObject> pending;
            synchronized (store) {
                // Works on a deep copy made by round-tripping through JSON text, so the live state
                // is untouched until save.
                JSONObject state = new JSONObject(((JSONObject) store.state).toString());
                JSONObject reports = state.optJSONObject("systemReports");
                pending = new LinkedHashMap<>();
                if (reports != null) {
                    // Stamp each report not yet tried in this launch with a token and this launch's id.
                    Iterator<String> keys = reports.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject report = reports.getJSONObject(key);
                        String reportToken = report.optString("token");
                        // A missing or literal "null" token falls back to the current token. If
                        // that is empty too, the report is skipped.
                        if (reportToken.isEmpty() || "null".equals(reportToken)) {
                            reportToken = tag;
                        }
                        // Example: a report with an empty token and attemptLaunch "old", with
                        // current token "t", is stamped with token "t" and attemptLaunch =
                        // installId, then queued. A report already carrying this installId is
                        // skipped.
                        if (reportToken != null && !reportToken.isEmpty() && !"null".equals(reportToken)
                                && !install.equals(report.optString("attemptLaunch"))) {
                            report.put("token", reportToken).put("attemptLaunch", install);
                            // Each queued copy is separate from state, so later writes to state do
                            // not change what its task sends.
                            pending.put(key, new JSONObject(report.toString()));
                        }
                    }
                    if (!pending.isEmpty()) {
                        // Saved only when at least one report was stamped, and still under the
                        // store lock, so the stamps are stored before any upload is queued.
                        store.save(state);
                    }
                }
            }
            // Uploads are queued outside the lock, in the key order kept by the LinkedHashMap, and
            // each runs on the network thread.
            for (Map.Entry<String, JSONObject> entry : pending.entrySet()) {
                networkExecutor.execute(new EntryTask(this, entry, 1));
            }
        }
        if (analyticsStore != null) {
            for (Map.Entry<String, JSONObject> entry : analyticsStore.claimOutbox().entrySet()) {
                networkExecutor.execute(new EntryTask(this, entry, 2));
            }
        }
    }

    /**
     * Copies each stored receipt under the store lock. Outside the lock it submits one
     * AnalyticsTask per receipt, with an EntryTask in mode 0 as the success callback.
     */
    public final void sendAnalyticsReceipts() throws JSONException {
        ReviewState store = this.analyticsStore;
        if (store == null) return;
        Map<String, JSONObject> receipts;
        synchronized (store) {
            receipts = new LinkedHashMap<>();
            JSONObject stored = ((JSONObject) store.state).optJSONObject("analyticsReceipts");
            if (stored != null) {
                Iterator<String> keys = stored.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    receipts.put(key, new JSONObject(stored.getJSONObject(key).toString()));
                }
            }
        }
        for (Map.Entry<String, JSONObject> entry : receipts.entrySet()) {
            JSONObject value = entry.getValue();
            EntryTask onSuccess = new EntryTask(this, entry, 0);
            AnalyticsManager instance = AnalyticsManager.instance;
            // Checked for each entry. This method never removes receipts, so one skipped while
            // analytics is missing or disabled stays stored.
            if (instance == null || !AnalyticsManager.isEnabled()) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(value.toString());
                AnalyticsParams.validateDraft(json);
                instance.enqueue(new AnalyticsTask(0, instance, json, onSuccess));
            } catch (Exception ignored) {
            }
        }
    }

    public final boolean checkSchedule(SolarWindXmlParser parser) {
        try {
            double lat, lon;
            // The selected index picks a pair of coordinate strings. A bad index or an unparsable
            // number lands in the catch and returns false.
            int locIdx = AppPrefs.getSelectedLocation();
            String[] coords = AppPrefs.getLocations()[locIdx];
            lat = Double.parseDouble(coords[0]);
            lon = Double.parseDouble(coords[1]);
            long now = counter.get();
            // Any nonzero location index counts as GPS. Index 0 counts only when a saved location
            // exists.
            boolean isGps = (locIdx != 0) || AppPrefs.hasSavedLocation();
            return parser.matchesLocation(lat, lon, now, isGps);
        } catch (Exception ignored) {
            return false;
        }
    }

    public final boolean canShowPrompt(MainActivity activity) {
        // A prompt needs a MainActivity that is resumed, focused, laid out and not finishing. Its
        // fragment state must not be saved, no dialog or animating fragment may be showing, and
        // the fragment in container 2131361997 must not be an AlertsFragment.
        if (activity == null || !resumed || activity.isFinishing() || activity.isDestroyed()
                || !activity.hasWindowFocus()
                || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || activity.getSupportFragmentManager().isStateSaved()
                || !activity.getWindow().getDecorView().isLaidOut() || hasVisibleFragment(activity.getSupportFragmentManager())
                || activity.getSupportFragmentManager().findFragmentById(2131361997) instanceof AlertsFragment) {
            return false;
        }
        BillingManager billing = BillingManager.getInstance(application);
        // Billing must also be idle with no pending purchase, so a prompt never overlaps a
        // purchase flow.
        return !billing.isBusy() && !billing.hasPendingPurchase();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle b) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the reference, so destroying some other activity leaves
        // it in place.
        if (activity == currentActivity.get()) {
            currentActivity.clear();
            resumed = false;
        }
    }
    @Override
    public final void onActivityStarted(Activity activity) {
        // Cancels a pending idle callback, so returning to the app within 700 ms keeps it from
        // firing.
        mainHandler.removeCallbacks(idleCallback);
        // The post-increment compares the count before this start. launchTime rises at most once,
        // because firstLaunch is then false.
        if (startedActivities++ == 0 && firstLaunch) {
            firstLaunch = false;
            launchTime++;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Pauses of activities other than the tracked MainActivity are ignored.
        if (activity != this.currentActivity.get()) return;
        resumed = false;
        session.start = -1;
        mainHandler.removeCallbacks(pauseTimeoutTask);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    @Override
    public final void onActivityStopped(Activity activity) {
        // Clamped at zero, so a stop without a matching start seen here cannot drive the count
        // negative.
        startedActivities = Math.max(0, startedActivities - 1);
        // Configuration changes are excluded, so rotating the screen does not schedule the idle
        // callback.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            mainHandler.postDelayed(idleCallback, 700);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Only MainActivity instances are tracked. Other activities leave resumed and
        // currentActivity as they are.
        if (!(activity instanceof MainActivity)) return;
        MainActivity main = (MainActivity) activity;
        // The observers and fragment callbacks are added only when a different MainActivity
        // resumes, so repeated resumes of the same one do not register duplicates.
        if (currentActivity.get() != main) {
            BillingManager billing = BillingManager.getInstance(application);
            billing.stateVersionLiveData.observe(main, new ChangeObserver(this));
            // The true flag extends the callbacks to child fragments as well.
            main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new CallbackDispatcher(this, 3), true);
        }
        currentActivity = new WeakReference<>(main);
        resumed = true;
        // Called after resumed is set, because sendStatusIfChanged returns early while resumed is
        // false.
        sendStatusIfChanged();
        mainHandler.post(new ReviewStoreRunnable(this, 8));
        executor.execute(new ReviewStoreRunnable(this, 9));
        mainHandler.removeCallbacks(pauseTimeoutTask);
        session.start = -1;
        // Removes any queued copy and then posts a fresh one, after resetting the session start.
        mainHandler.post(pauseTimeoutTask);
    }
}
