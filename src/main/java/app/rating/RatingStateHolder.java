package app.rating;

import android.app.Activity;
import android.content.Context;
import android.util.AtomicFile;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.aurora.SettingsFragment;
import app.aurora.StorageFile;

/**
 * The system (Play in-app) review side of the rating prompt, in three roles by constructor:
 * <ul>
 * <li>(ReviewManager): asks Play for a review flow and launches it;</li>
 * <li>(StorageFile): the local review store, noBackup/local-system-review-v1.json: the days the
 * app was launched, the review requests made ("requests", plus "requestedAt" carried over from
 * the server-driven store) and the reports of shown flows ("systemReports") waiting to be sent;</li>
 * <li>(SettingsFragment, Context): shows the end of a purchase restore started on the settings
 * screen.</li>
 * </ul>
 */
public final class RatingStateHolder {
    /** The app must have been used on this many days before it asks by itself. */
    public static final int MIN_LAUNCH_DAYS = 3;
    /** At most one own request per 30 days (Play shows the flow rarely anyway). */
    public static final long REQUEST_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000;

    public final ReviewManager reviewManager;
    public final StorageFile file;
    public final WeakReference<SettingsFragment> fragment;
    public final Context context;
    public Object state;

    public RatingStateHolder(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
        this.file = null;
        this.fragment = null;
        this.context = null;
    }

    /** Reads the store; a missing file is an empty store, unreadable JSON throws. */
    public RatingStateHolder(StorageFile file) throws IOException, JSONException {
        this.reviewManager = null;
        this.file = file;
        this.fragment = null;
        this.context = null;
        JSONObject loaded;
        try (FileInputStream in = file.file.openRead()) {
            loaded = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            loaded = new JSONObject();
        }
        this.state = loaded;
    }

    public RatingStateHolder(SettingsFragment fragment, Context context) {
        this.reviewManager = null;
        this.file = null;
        this.fragment = new WeakReference<>(fragment);
        this.context = context;
    }

    private static byte[] readAll(FileInputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    // --- Play review role ---

    public Task<ReviewInfo> requestInAppReview() {
        return reviewManager.requestReviewFlow();
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        return reviewManager.launchReviewFlow(activity, info);
    }

    // --- store role ---

    /** Writes the whole state (AtomicFile: readers see the old or the new file). */
    public synchronized void saveState(JSONObject next) throws IOException {
        AtomicFile atomic = file.file;
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(next.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            throw e;
        }
        state = next;
    }

    public void save(JSONObject next) throws IOException {
        saveState(next);
    }

    private JSONObject copy() throws JSONException {
        return new JSONObject(((JSONObject) state).toString());
    }

    /** Counts the launch day once; the launch id marks the current process. */
    public synchronized void recordLaunch(String launchId, String day) throws IOException, JSONException {
        JSONObject next = copy();
        JSONArray days = next.optJSONArray("launchDays");
        if (days == null) days = new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            if (day.equals(days.optString(i))) {
                next.put("lastLaunch", launchId);
                saveState(next.put("launchDays", days));
                return;
            }
        }
        days.put(day);
        // Only the most recent days matter for the threshold.
        while (days.length() > MIN_LAUNCH_DAYS) days.remove(0);
        saveState(next.put("launchDays", days).put("lastLaunch", launchId));
    }

    private long lastRequest() {
        JSONObject current = (JSONObject) state;
        long last = current.optLong("requestedAt", -1L);
        JSONArray requests = current.optJSONArray("requests");
        if (requests != null) {
            for (int i = 0; i < requests.length(); i++) last = Math.max(last, requests.optLong(i, -1L));
        }
        return last;
    }

    /**
     * The app may ask by itself: used on enough days, not asked in this launch, and the last
     * request (own or server-driven) is older than the interval.
     */
    public synchronized boolean isRatingEligible(long now, String launchId) {
        JSONObject current = (JSONObject) state;
        JSONArray days = current.optJSONArray("launchDays");
        if (days == null || days.length() < MIN_LAUNCH_DAYS) return false;
        if (launchId.equals(current.optString("requestLaunch"))) return false;
        long last = lastRequest();
        return last < 0 || now - last >= REQUEST_INTERVAL_MS;
    }

    /**
     * Records a request made at time. A tap on the review button is always recorded; a
     * server-driven request is recorded at most once per launch.
     */
    public synchronized boolean tryRecordRequest(boolean fromButton, String launchId, long time) throws IOException, JSONException {
        JSONObject next = copy();
        if (!fromButton && launchId.equals(next.optString("requestLaunch"))) return false;
        JSONArray requests = next.optJSONArray("requests");
        if (requests == null) requests = new JSONArray();
        requests.put(time);
        saveState(next.put("requests", requests).put("requestLaunch", launchId));
        return true;
    }

    /** The request made at time was not shown after all: it no longer counts. */
    public synchronized void trim(long time) throws IOException, JSONException {
        JSONObject next = copy();
        JSONArray requests = next.optJSONArray("requests");
        if (requests == null) return;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            if (requests.optLong(i) != time) kept.put(requests.optLong(i));
        }
        if (kept.length() != requests.length()) saveState(next.put("requests", kept));
    }

    /**
     * Keeps the report of a review flow requested at start and shown at end, for the server
     * (systemReports, keyed by the request time; retryPendingReports stamps and sends it).
     */
    public synchronized void save(long start, long end, boolean fromButton, String token) throws IOException, JSONException {
        JSONObject next = copy();
        JSONObject reports = next.optJSONObject("systemReports");
        if (reports == null) reports = new JSONObject();
        reports.put(String.valueOf(start), new JSONObject()
                .put("requestedAt", start)
                .put("shownAt", end)
                .put("source", fromButton ? "button" : "server")
                .put("token", token == null ? "" : token));
        saveState(next.put("systemReports", reports));
    }

    /**
     * Keeps the latest complete reading for the selected place (aurora chance, cloudiness, lat,
     * lon) with the launch it was taken in, beside the reports (BackgroundTask5 mode 1).
     */
    public synchronized void recordEvent(String launchId, long time, double ovation, double cloudiness,
            double latitude, double longitude) throws IOException, JSONException {
        saveState(copy().put("lastReading", new JSONObject()
                .put("launch", launchId)
                .put("at", time)
                .put("ovation", ovation)
                .put("cloudiness", cloudiness)
                .put("lat", latitude)
                .put("lon", longitude)));
    }

    // --- settings restore role ---

    /** The restore ended with purchases to report. */
    public void showResult(String message) {
        showMessage(message);
    }

    public void showErrorDialog(String message) {
        showMessage(message);
    }

    private void showMessage(String message) {
        SettingsFragment screen = fragment.get();
        if (screen == null || !screen.isAdded()) return;
        screen.pendingTask = null;
        screen.setClearButtonState(false);
        if (screen.getParentFragmentManager().isStateSaved()) return;
        new AlertDialog.Builder(screen.requireContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
