/*
 * Routes many kinds of asynchronous results to the screen, view model or task that asked for them,
 * so one small object can be handed to any listener API. The constructor stores a target and a
 * kind. Each callback casts the target to the type its branch expects, and the kind picks the
 * branch where a callback has more than one. A kind that does not match the target's type fails
 * with ClassCastException when the callback fires. The class also sends blocking billing HTTP
 * requests that return parsed JSON or throw on a non-2xx status.
 */
package app.dispatch;

import app.aurora.AlertMarker;
import app.aurora.AlertSetupDialog;
import app.aurora.AlertsFragment;
import app.aurora.FeedbackDialogFragment;
import app.aurora.SendStatus;
import app.billing.LocationDeps;
import app.aurora.AppPrefs;
import app.aurora.AppUtils;
import app.aurora.BackgroundTasks;
import app.aurora.JobCallback;
import app.aurora.NumberParser;
import app.aurora.RegistrationTask;
import app.aurora.ValueSource;
import app.aurora.BillingRequestException;
import app.aurora.BitmapPair;
import app.aurora.ButtonClickListener;
import app.aurora.ChartControlsView;
import app.aurora.FcmRegistrar;
import app.aurora.HttpClient;
import app.aurora.LocationQuota;
import app.aurora.LocationQuotaDialog;
import app.aurora.LocationSetupFragment;
import app.aurora.MessageDialogFragment;
import app.aurora.OvalCache;
import app.aurora.OvalResult;
import app.aurora.RatingDialogFragment;
import app.aurora.RequestConfig;
import app.aurora.ResultCallback;
import app.aurora.ReviewBannerView;
import app.aurora.SettingsFragment2;
import app.aurora.SettingsSync;
import app.aurora.SettingsUtils;
import app.aurora.TaskState;
import app.aurora.TimestampedText;


import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.fenlelia.leku.LocationPickerActivity;
import com.welvabex.auroraalerts.AuroraWidgetJob;
import com.welvabex.auroraalerts.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared callback implementation; {@code kind} selects which of the wrapped callbacks runs.
 */
public final class ApiClient implements ActivityResultCallback, ResultCallback, Observer,
        OnSuccessListener, OnFailureListener, OnCompleteListener, ValueSource, AlertMarker {
    /**
     * Only onResult, onActivityResult, lookup and onChanged switch on this value; every other
     * method ignores it and casts target directly.
     */
    public final int kind;
    /**
     * Must have the runtime type that the chosen kind's branch casts to; nothing checks this at
     * construction.
     */
    public final Object target;

    public ApiClient(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 8:
                {
                    LocationQuota quota = (LocationQuota) result;
                    LocationSetupFragment fragment = (LocationSetupFragment) this.target;
                    // Cleared before the attachment check, so the flag resets even when a detached
                    // fragment then does nothing.
                    fragment.requesting = false;
                    // The answer may arrive after the fragment was removed, when requireContext
                    // and requireActivity would throw.
                    if (fragment.isAdded() && fragment.getView() != null) {
                        // A null quota means the lookup failed, which gives a long toast; a quota
                        // without room shows the limit dialog instead of opening the picker.
                        if (quota == null) {
                            Toast.makeText(fragment.requireContext(), 2131951776, 1).show();
                        } else if (!quota.hasRoom()) {
                            LocationQuotaDialog.showLocationQuota(fragment.requireActivity(), quota.freeLimit);
                        } else {
                            try {
                                Intent intent = new LocationPickerActivity.Builder(fragment.requireContext())
                                        .withMapStyle(2131886083).build();
                                // Set before launching and reset in the catch, so it stays true
                                // only when the picker really started.
                                fragment.awaitingResult = true;
                                fragment.startActivityForResult(intent, 123);
                            } catch (ActivityNotFoundException | IllegalStateException e) {
                                fragment.awaitingResult = false;
                                Toast.makeText(fragment.requireContext(), 2131951776, 0).show();
                            }
                        }
                    }
                    return;
                }
            case 9:
                {
                    JSONObject answer = (JSONObject) result;
                    RatingDialogFragment fragment = (RatingDialogFragment) this.target;
                    // Cleared on every answer, attached or not, so a new lookup can start.
                    fragment.lookupPending = false;
                    if (fragment.isAdded()) {
                        // optBoolean, optInt and optLong fall back to false and 0, so a missing
                        // "completed" key counts as unanswered.
                        if (answer != null && answer.optBoolean("completed")) {
                            fragment.showAnswered(answer.optInt("rating"), answer.optLong("answeredAt"));
                        } else if (fragment.retryPending) {
                            int rating = fragment.pendingRating;
                            // A negative pendingRating means no rating is stored, so retryPending
                            // stays set and nothing is resent.
                            if (rating >= 0) {
                                fragment.retryPending = false;
                                fragment.submitRating(rating);
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    // Unboxing in the if below throws NullPointerException if the result is null.
                    Boolean success = (Boolean) result;
                    AlertsFragment fragment = (AlertsFragment) this.target;
                    if (fragment.isAdded() && fragment.getView() != null) {
                        if (success) {
                            fragment.reloadItems(true);
                        } else {
                            Toast.makeText(fragment.requireContext(), 2131951776, 1).show();
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // Cast for every kind, but only kind 1 unboxes it; a null answer fails there alone.
        Boolean granted = (Boolean) result;
        switch (kind) {
            case 1:
                {
                    Fragment fragment = (Fragment) this.target;
                    if (granted) {
                        // The application context is passed on rather than the fragment's, and the
                        // null second argument is passed as is.
                        FcmRegistrar.fetchFcmToken(fragment.requireContext().getApplicationContext(), null);
                    }
                    return;
                }
            case 10:
                {
                    // The notification permission answer of the alert status dialog.
                    ((AlertSetupDialog) this.target).refreshContent();
                    return;
                }
            default:
                {
                    SettingsFragment2 fragment = (SettingsFragment2) this.target;
                    fragment.refreshContent();
                    // Also false when the fragment is detached and getActivity returns null, so
                    // the host is notified only while attached.
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).onSettingsChanged();
                    }
                    return;
                }
        }
    }

    /**
     * The status code is ignored; only the body is validated against the config's key.
     */
    public void onResponse(int code, String body) {
        RequestConfig config = (RequestConfig) this.target;
        JSONObject response = null;
        try {
            // Any parse or validation error leaves response null, so SettingsSync.onResponse must
            // handle null.
            response = SettingsUtils.validateResponse(body, config.key);
        } catch (Exception e) {
            // an unreadable response is passed on as null
        }
        SettingsSync.onResponse(config, response);
    }

    /**
     * postValue may be called from any thread and delivers on the main thread; a value that is not
     * a JSONObject throws ClassCastException.
     */
    public void onValue(Object value) {
        ((MutableLiveData) this.target).postValue((JSONObject) value);
    }

    @Override
    public Object lookup(String url) {
        try {
            switch (kind) {
                case 2:
                    {
                        OvalCache cache = (OvalCache) this.target;
                        // Fetches over the network and blocks the calling thread until the bytes
                        // arrive.
                        byte[] bytes = HttpClient.postForm(65536, 15000, url);
                        Charset charset = StandardCharsets.UTF_8;
                        String metadata = new String(bytes, charset);
                        // Parsed before the cache file is written, so input that makes loadCached
                        // throw never replaces metadata.json.
                        OvalResult result = cache.loadCached(metadata, false);
                        // Records the fetch time, the raw text and the current preferApiHost flag
                        // with the cached metadata.
                        JSONObject entry = new JSONObject().put("fetchedAt", System.currentTimeMillis())
                                .put("metadata", metadata).put("mirrorFirst", AppUtils.preferApiHost);
                        File directory = cache.cacheDir;
                        OvalCache.writeAtomic(new File(directory, "metadata.json"), entry.toString().getBytes(charset));
                        return result;
                    }
                default:
                    {
                        String body = HttpClient.fetchString(url);
                        // The target here is a String passed to the parser along with the fetched
                        // body.
                        return NumberParser.parseFeedBody((String) this.target, body);
                    }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged even though lookup declares none.
            throw sneakyThrow(thrown);
        }
    }

    public boolean isActive() {
        TaskState state = (TaskState) this.target;
        Object lock = AuroraWidgetJob.lock;
        // Returns true until the task state is marked cancelled.
        return !state.cancelled;
    }

    /**
     * Sends GET when body is null and JSON POST otherwise, with the token as an optional Bearer
     * header. A 2xx JSON reply is returned and any other status throws BillingRequestException;
     * the connection is always disconnected.
     */
    public JSONObject sendBillingRequest(String path, String token, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) HttpClient.route("https://api.example/android/billing/"
                .concat(path)).openConnection();
        try {
            // With redirects off, a 3xx reply falls into the non-2xx branch and becomes a
            // BillingRequestException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ExampleApp/3.4 Android Billing");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer ".concat(token));
            }
            connection.setRequestMethod(body == null ? "GET" : "POST");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Sends a Content-Length of the exact byte count, so the body is streamed, not
                // buffered by the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                // The try-with-resources closes the request stream before getResponseCode reads
                // the reply.
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bytes);
                }
            }
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                // getErrorStream can return null when the error has no body, which is handled as
                // an empty response.
                inputStream = connection.getErrorStream();
            }
            String response;
            if (inputStream != null) {
                try (InputStream in = inputStream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    // the response is limited to 64 KiB and 30 seconds
                    long deadline = System.nanoTime() + 30000000000L;
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        // Checked before writing: a 65,000-byte buffer plus a 2,048-byte read
                        // gives 67,048 > 65,536 and throws, so the buffer never exceeds 65,536
                        // bytes.
                        if (buffer.size() + read > 65536 || System.nanoTime() > deadline) {
                            throw new IOException("Billing response limit exceeded");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    response = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            } else {
                response = "";
            }
            if (responseCode < 200 || responseCode >= 300) {
                String error;
                try {
                    // A non-JSON error body or a missing "error" key both yield "".
                    error = new JSONObject(response).optString("error", "");
                } catch (Exception e) {
                    error = "";
                }
                // only plain error codes are passed on
                String errorCode = error.matches("[a-z_]{1,64}") ? error : "";
                throw new BillingRequestException(responseCode, errorCode);
            }
            // A 2xx reply must be a JSON object; an empty body throws JSONException.
            return new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onChanged(Object value) {
        Object owner = this.target;
        switch (kind) {
            case 13:
                {
                    ((LocationDeps) owner).onBillingStateChanged();
                    return;
                }
            default:
                {
                    // Kind 14: the feedback send state.
                    ((FeedbackDialogFragment) owner).applySendState((SendStatus) value);
                    return;
                }
        }
    }

    @Override
    public void onComplete(Task task) {
        RegistrationTask request = (RegistrationTask) this.target;
        String token;
        if (task.isSuccessful()) {
            // A failed task gives a null token, which the validity checks below treat like any
            // invalid token.
            token = (String) task.getResult();
        } else {
            token = null;
        }
        long generation = request.generation;
        Context context = (Context) request.context;
        JobCallback callback = (JobCallback) request.callback;
        boolean stale;
        // The generation comparison and the token save share FcmRegistrar.LOCK, so a revision bump
        // cannot land between the check and the write.
        synchronized (FcmRegistrar.LOCK) {
            // a newer registration request makes this result stale
            stale = generation != FcmRegistrar.uploadRevision;
            if (!stale && FcmRegistrar.isValidToken(token)) {
                BackgroundTasks.runInBackground("sdk_current", token);
                // Called before the static save with the context, which saveTagToken itself does
                // not receive; keep this order.
                AppPrefs.getInstance(context);
                AppPrefs.saveTagToken(token);
            }
        }
        // A current request with an invalid token reports failure and stops. A stale result, or a
        // current one with a valid token, goes on to requestRegistration.
        if (!stale && !FcmRegistrar.isValidToken(token)) {
            FcmRegistrar.onSyncFailed(context, callback);
            return;
        }
        FcmRegistrar.requestRegistration(context, callback);
    }

    /** Kind 15: the billing diagnostics report arrived. */
    @Override
    public void onSuccess(Object result) {
        ((MutableLiveData) target).setValue(result);
    }

    /** Kind 16: the billing diagnostics failed. */
    @Override
    public void onFailure(Exception e) {
        ((MessageDialogFragment.MessageViewModel) target).failed.setValue(Boolean.TRUE);
    }

    /**
     * T is inferred as RuntimeException at the call site, and erasure makes the cast unchecked, so
     * any Throwable leaves as is. The return type only lets callers write "throw
     * sneakyThrow(...)"; it never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
