package app.dispatch;

import app.aurora.AlertsFragment;
import app.aurora.BackgroundTask3;
import app.aurora.BannerInfo;
import app.aurora.BillingRequestException;
import app.aurora.BitmapPair;
import app.aurora.ButtonClickListener;
import app.aurora.ChartControlsView;
import app.aurora.ChartData;
import app.aurora.Diagnostics;
import app.aurora.FcmRegistrar;
import app.aurora.FrameSequence;
import app.aurora.HttpClient;
import app.aurora.LocationQuota;
import app.aurora.LocationQuotaDialog;
import app.aurora.LocationSetupFragment;
import app.aurora.MessageDialogFragment;
import app.aurora.NotificationsFragment;
import app.aurora.OvalCache;
import app.aurora.OvalResult;
import app.aurora.RatingDialogFragment;
import app.aurora.RegistrationCallback;
import app.aurora.RequestConfig;
import app.aurora.ResponseHandler;
import app.aurora.ResponseParser;
import app.aurora.ResultCallback;
import app.aurora.ReviewBannerView;
import app.aurora.ServerConfig;
import app.aurora.SettingsFragment2;
import app.aurora.SettingsStore;
import app.aurora.SettingsSync;
import app.aurora.SettingsUtils;
import app.aurora.StatusUpdate;
import app.aurora.StatusView;
import app.aurora.TaskState;
import app.aurora.TimestampedText;
import app.aurora.TokenRequest;
import app.aurora.UrlLoader;
import app.aurora.ValueListener;

import P.X_2;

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
import androidx.fragment.app.Fragment;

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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared callback implementation; {@code kind} selects which of the wrapped callbacks runs.
 */
public final class ApiClient implements androidx.activity.result.b_2, ResultCallback, androidx.lifecycle.C_2,
        ResponseHandler, ValueListener, X1.h, X1.g_2, X1.f_2, UrlLoader, U2.e_2, n1.b_2 {
    public final int kind;
    public final Object target;

    /**
     * The kind chooses the branch in each callback, and the target must have the type that branch
     * casts it to. A mismatch throws ClassCastException on first use.
     */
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
                    // The request flag is cleared before the attached check, so it resets even
                    // when the fragment has gone.
                    fragment.requesting = false;
                    if (fragment.isAdded() && fragment.getView() != null) {
                        // A null quota shows an error toast, a full quota shows the quota dialog,
                        // and otherwise the picker opens with request code 123.
                        if (quota == null) {
                            Toast.makeText(fragment.requireContext(), 2131951776, 1).show();
                        } else if (!quota.hasRoom()) {
                            LocationQuotaDialog.showLocationQuota(fragment.requireActivity(), quota.freeLimit);
                        } else {
                            try {
                                Intent intent = new LocationPickerActivity.Builder(fragment.requireContext())
                                        .withMapStyle(2131886083).build();
                                // The flag is set before launching and cleared again if the picker
                                // cannot start, so it stays set only while a result can arrive.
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
                    if (fragment.isAdded()) {
                        if (answer != null && answer.optBoolean("completed")) {
                            fragment.showAnswered(answer.optInt("rating"), answer.optLong("answeredAt"));
                        } else if (fragment.retryPending) {
                            int rating = fragment.pendingRating;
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
                    // The result must be a non-null Boolean; unboxing null would throw.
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
    public void b(Object result) {
        // Every kind unboxes the result, so it must be a non-null Boolean even in the branch that
        // does not read it.
        Boolean granted = (Boolean) result;
        switch (kind) {
            case 1:
                {
                    Fragment fragment = (NotificationsFragment) this.target;
                    if (granted) {
                        // A token registration starts only when permission was granted; a denial
                        // does nothing here.
                        FcmRegistrar.register(fragment.requireContext().getApplicationContext(), null);
                    }
                    return;
                }
            default:
                {
                    SettingsFragment2 fragment = (SettingsFragment2) this.target;
                    fragment.refreshContent();
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).onSettingsChanged();
                    }
                    return;
                }
        }
    }

    @Override
    public void onResponse(int code, String body) {
        // The status code is not consulted; only the validated body decides what is passed on.
        RequestConfig config = (RequestConfig) this.target;
        JSONObject response = null;
        try {
            response = SettingsUtils.validateResponse(body, config.key);
        } catch (Exception e) {
            // an unreadable response is passed on as null
        }
        SettingsSync.onResponse(config, response);
    }

    @Override
    public Object d(U2.r_2 container) {
        return target;
    }

    @Override
    public void onValue(Object value) {
        ((androidx.lifecycle.B_2) this.target).h((JSONObject) value);
    }

    @Override
    public Object execute() {
        Object target = this.target;
        switch (kind) {
            case 23:
                {
                    m1.g_2 store = (m1.g_2) (m1.c_2) target;
                    int defaultCount = i1.a_2.e;
                    m3.n_2 metrics = new m3.n_2();
                    metrics.o = null;
                    metrics.p = new ArrayList<>();
                    metrics.q = null;
                    metrics.n = "";
                    HashMap map = new HashMap<>();
                    SQLiteDatabase database = store.a();
                    // The dropped-event rows are read inside a transaction, so one consistent
                    // snapshot is read.
                    database.beginTransaction();
                    i1.a_2 result;
                    try {
                        result = (i1.a_2) m1.g_2.k(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                new String[0]), new BackgroundTask3(9, store, map, metrics));
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return result;
                }
            case 24:
                {
                    m1.g_2 store = (m1.g_2) (m1.d_2) target;
                    // Rows with timestamp_ms below this cutoff are both counted and deleted.
                    long cutoff = store.o.a() - store.q.d;
                    SQLiteDatabase database = store.a();
                    database.beginTransaction();
                    int deleted;
                    // The count and the delete use the same argument inside one transaction, so
                    // the per-transport counts reported match the rows removed.
                    try {
                        String[] args = {String.valueOf(cutoff)};
                        Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args);
                        try {
                            while (cursor.moveToNext()) {
                                int count = cursor.getInt(0);
                                String transportName = cursor.getString(1);
                                store.f(count, i1.c_2.MESSAGE_TOO_OLD, transportName);
                            }
                        } finally {
                            // The cursor is closed before the delete runs on the same database.
                            cursor.close();
                        }
                        deleted = database.delete("events", "timestamp_ms < ?", args);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return deleted;
                }
            case 25:
                {
                    m1.g_2 store = (m1.g_2) ((l1.f_2) target).i;
                    SQLiteDatabase database = store.a();
                    database.beginTransaction();
                    // Clearing the dropped-event rows and stamping the upload time share a
                    // transaction. If either statement throws, neither change is kept.
                    try {
                        database.compileStatement("DELETE FROM log_event_dropped").execute();
                        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.o.a())
                                .execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return null;
                }
            default:
                {
                    l1.g_2 scheduler = (l1.g_2) target;
                    for (f1.i_2 context : (Iterable<f1.i_2>) ((m1.g_2) scheduler.b).c(new O2.i_2(11))) {
                        scheduler.c.a(context, 1, false);
                    }
                    return null;
                }
        }
    }

    public d1.b_2 f(E0.m_2 request) throws IOException {
        d1.c_2 backend = (d1.c_2) this.target;
        String tag = a.a_2.x("CctTransportBackend");
        boolean loggable = Log.isLoggable(tag, 4);
        URL url = (URL) request.o;
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.g);
        connection.setDoOutput(true);
        // Redirects are returned to the caller instead of being followed; see the redirect check
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.2.0 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.q;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream stream = new GZIPOutputStream(outputStream)) {
            S2.f_2 encoder = backend.a_3;
            e1.l_2 body = (e1.l_2) request.p_2;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
            Z2.d_2 config = (Z2.d_2) encoder.o;
            Z2.e_2 jsonWriter = new Z2.e_2(writer, config.a, config.b, config.c, config.d);
            jsonWriter.f(body);
            jsonWriter.h();
            // The buffered writer is not closed by the try, so whatever it still holds must be
            // flushed here, before the gzip stream closes and writes its trailer.
            jsonWriter.b.flush();
        } catch (ConnectException | UnknownHostException e) {
            a.a_2.o("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new d1.b_2(500, null, 0L);
        } catch (X2.b_2 | IOException e) {
            a.a_2.o("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new d1.b_2(400, null, 0L);
        }
        // The response code is read only after the try has closed the gzip stream, so the whole
        // compressed body has been sent.
        int responseCode = connection.getResponseCode();
        String statusTag = a.a_2.x("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        a.a_2.m("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        a.a_2.m("CctTransportBackend", "Content-Encoding: %s",
                connection.getHeaderField("Content-Encoding"));
        // Redirects are not followed automatically; 301, 302 and 307 are returned with the
        // Location URL so the caller can decide whether to retry there.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new d1.b_2(responseCode, new URL(location), 0L);
        }
        if (responseCode != 200) {
            return new d1.b_2(responseCode, null, 0L);
        }
        try (InputStream inputStream = connection.getInputStream();
             InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            // Only a 200 response is parsed for a wait time; every other return path reports 0.
            long nextRequestWaitMillis = e1.t_2.a(new BufferedReader(new InputStreamReader(stream))).a;
            return new d1.b_2(responseCode, null, nextRequestWaitMillis);
        }
    }

    @Override
    public Object load(String url) {
        try {
            switch (kind) {
                case 2:
                    {
                        OvalCache cache = (OvalCache) this.target;
                        byte[] bytes = HttpClient.fetchBytes(65536, 15000, url);
                        Charset charset = StandardCharsets.UTF_8;
                        String metadata = new String(bytes, charset);
                        // Metadata is parsed before it is cached, so text that fails to parse is
                        // never written to metadata.json.
                        OvalResult result = cache.parse(metadata, false);
                        // The cached entry keeps the fetch time and the mirror setting in use,
                        // alongside the raw text.
                        JSONObject entry = new JSONObject().put("fetchedAt", System.currentTimeMillis())
                                .put("metadata", metadata).put("mirrorFirst", ServerConfig.mirrorFirst);
                        File directory = cache.directory;
                        OvalCache.writeFile(new File(directory, "metadata.json"), entry.toString().getBytes(charset));
                        return result;
                    }
                default:
                    {
                        String body = HttpClient.fetchString(url);
                        return ResponseParser.parse((String) this.target, body);
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from fetching, parsing or writing reach the caller with their
            // original type rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public boolean isActive() {
        TaskState state = (TaskState) this.target;
        Object lock = AuroraWidgetJob.lock;
        // Reports active until the task state is marked cancelled.
        return !state.cancelled;
    }

    public boolean i(S2.f_2 info, int flags, Bundle options) {
        int sdk = Build.VERSION.SDK_INT;
        // Permission is requested only on API 25+ and only when flag bit 1 is set. If the request
        // fails, the content is refused.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                ((U.g_2) info.o).d();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((U.g_2) info.o).b();
            // The caller's bundle is copied rather than modified when the content info is added.
            if (options == null) {
                options = new Bundle();
            } else {
                options = new Bundle(options);
            }
            options.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        U.g_2 content = (U.g_2) info.o;
        ClipData clip = new ClipData(content.a(), new ClipData.Item(content.c()));
        P.c_2 builder;
        if (sdk >= 31) {
            builder = new o3.c_2(clip, 2);
        } else {
            P.d_2 legacyBuilder = new P.d_2();
            builder = legacyBuilder;
            legacyBuilder.o = clip;
            legacyBuilder.p = 2;
        }
        builder.h(content.e());
        builder.c(options);
        P.f_2 payload = builder.build();
        // Returns true only when the call gives back null.
        return X_2.h((AppCompatEditText) this.target, payload) == null;
    }

    public JSONObject sendBillingRequest(String path, String token, JSONObject body) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.example/android/billing/"
                .concat(path)).openConnection();
        try {
            // Redirects are not followed, so a redirect status is treated as an error response
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ExampleApp/3.4 Android Billing");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer ".concat(token));
            }
            // A null body sends a GET with no payload; any body sends a POST.
            connection.setRequestMethod(body == null ? "GET" : "POST");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count rather than the character count, so
                // multi-byte characters are sized correctly and the body is streamed without
                // buffering.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bytes);
                }
            }
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            // Only 2xx bodies come from the input stream. Other codes use the error stream, which
            // may be null, and that case is read as an empty body.
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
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
                        // The size check runs before the write, so the buffer never exceeds 65536
                        // bytes. For example, 65000 buffered plus a 2048-byte read gives 67048 and
                        // throws. The deadline is checked only between reads; a single blocked
                        // read is bounded by the read timeout.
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
                    error = new JSONObject(response).optString("error", "");
                } catch (Exception e) {
                    error = "";
                }
                // only plain error codes are passed on
                String errorCode = error.matches("[a-z_]{1,64}") ? error : "";
                throw new BillingRequestException(responseCode, errorCode);
            }
            return new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onChanged(Object value) {
        Object owner = this.target;
        switch (kind) {
            case 6:
                {
                    ChartData state = (ChartData) value;
                    ChartControlsView view = (ChartControlsView) owner;
                    view.progressBar.setVisibility(state.loading ? 0 : 8);
                    m.B_2 seekBar = view.seekBar;
                    // Seeking and playback controls are usable only once a frame sequence exists.
                    seekBar.setEnabled(state.sequence != null);
                    view.liveButton.setEnabled(state.sequence != null);
                    AppCompatButton playButton = view.playButton;
                    playButton.setEnabled(state.sequence != null);
                    View speed4Button = view.speed4Button;
                    speed4Button.setEnabled(state.sequence != null);
                    View speed8Button = view.speed8Button;
                    speed8Button.setEnabled(state.sequence != null);
                    playButton.setText(state.playing ? "\u2161" : "\u25b6");
                    playButton.setContentDescription(view.getStringRes(state.playing ? 2131951737 : 2131951738));
                    speed4Button.setBackground(view.createRoundedBackground(state.speed == 4 ? Color.rgb(25, 91, 133) : Color.rgb(15, 15, 18), 22, 0));
                    speed8Button.setBackground(view.createRoundedBackground(state.speed == 8 ? Color.rgb(25, 91, 133) : Color.rgb(15, 15, 18), 22, 0));
                    speed4Button.setSelected(state.speed == 4);
                    speed8Button.setSelected(state.speed == 8);
                    BannerInfo banner;
                    // A banner that is present but not flagged visible is treated the same as no
                    // banner.
                    if (state.bannerVisible) {
                        banner = state.banner;
                    } else {
                        banner = null;
                    }
                    ReviewBannerView bannerView = view.bannerView;
                    if (banner == null) {
                        // Clearing the stored banner when hidden makes the next visible banner
                        // always rebuild its layout.
                        bannerView.current = null;
                        bannerView.highlight.target = null;
                        bannerView.setVisibility(8);
                    } else {
                        BannerInfo previous = bannerView.current;
                        String bannerKind = banner.kind;
                        // the layout is only rebuilt when the banner type changes
                        boolean rebuild = !(previous != null && "review".equals(previous.kind) == "review".equals(bannerKind));
                        bannerView.current = banner;
                        if (rebuild) {
                            bannerView.removeAllViews();
                            bannerView.setOnClickListener(null);
                            bannerView.setClickable(false);
                            bannerView.setFocusable(false);
                            bannerView.setContentDescription(null);
                            if ("review".equals(bannerKind)) {
                                bannerView.setPadding(bannerView.toPixels(12), bannerView.toPixels(12), bannerView.toPixels(12), bannerView.toPixels(12));
                                bannerView.setOrientation(1);
                                bannerView.setGravity(8388611);
                                bannerView.setMinimumHeight(bannerView.toPixels(120));
                                AppCompatTextView title = bannerView.createLabel(2131951744, 16, -1);
                                title.setId(2131362075);
                                title.setTypeface(null, 1);
                                bannerView.addView(title, new LinearLayout.LayoutParams(-1, -2));
                                View bodyLabel = bannerView.createLabel(2131951743, 13, Color.rgb(192, 219, 225));
                                bodyLabel.setId(2131362074);
                                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
                                bodyParams.topMargin = bannerView.toPixels(4);
                                bodyParams.bottomMargin = bannerView.toPixels(10);
                                bannerView.addView(bodyLabel, bodyParams);
                                Context context = bannerView.getContext();
                                AppCompatButton button = new AppCompatButton(context, null);
                                button.setId(2131362061);
                                button.setText(2131951742);
                                button.setTextColor(Color.rgb(75, 238, 218));
                                button.setTextSize(14.0F);
                                button.setAllCaps(false);
                                button.setTypeface(Typeface.create("sans-serif-medium", 0));
                                button.setMinHeight(bannerView.toPixels(48));
                                button.setMinimumHeight(bannerView.toPixels(48));
                                button.setMinWidth(0);
                                button.setMinimumWidth(0);
                                button.setPadding(bannerView.toPixels(14), bannerView.toPixels(8), bannerView.toPixels(14), bannerView.toPixels(8));
                                WeakHashMap viewState = X_2.a;
                                P.K.q(button, null);
                                int accent = Color.rgb(75, 238, 218);
                                GradientDrawable outline = new GradientDrawable();
                                outline.setColor(0);
                                outline.setCornerRadius(bannerView.toPixels(12));
                                outline.setStroke(bannerView.toPixels(1), accent);
                                button.setBackground(outline);
                                Drawable icon = G1.h.i(bannerView.getContext(), 2131231134);
                                if (icon != null) {
                                    Drawable tinted = icon.mutate();
                                    tinted.setTint(Color.rgb(75, 238, 218));
                                    tinted.setBounds(0, 0, bannerView.toPixels(20), bannerView.toPixels(20));
                                    button.setCompoundDrawablesRelative(tinted, null, null, null);
                                    button.setCompoundDrawablePadding(bannerView.toPixels(8));
                                }
                                button.setOnClickListener(new ButtonClickListener(bannerView, 1));
                                bannerView.addView(button, new LinearLayout.LayoutParams(-2, -2));
                            } else {
                                bannerView.setPadding(bannerView.toPixels(12), bannerView.toPixels(10), bannerView.toPixels(12), bannerView.toPixels(10));
                                bannerView.setOrientation(0);
                                bannerView.setGravity(16);
                                bannerView.setMinimumHeight(bannerView.toPixels(52));
                                TextView message = bannerView.createLabel(2131951740, 12, Color.rgb(204, 237, 255));
                                message.setTypeface(Typeface.create("sans-serif-medium", 0));
                                bannerView.addView(message, new LinearLayout.LayoutParams(0, -2, 1.0F));
                                AppCompatTextView badge = bannerView.createLabel(2131951732, 13, Color.rgb(0, 20, 23));
                                badge.setGravity(17);
                                badge.setTypeface(null, 1);
                                badge.setPadding(bannerView.toPixels(12), bannerView.toPixels(7), bannerView.toPixels(12), bannerView.toPixels(7));
                                badge.setMinHeight(bannerView.toPixels(32));
                                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                                int[] colors = {Color.rgb(51, 255, 166), Color.rgb(77, 191, 255)};
                                GradientDrawable gradient = new GradientDrawable(orientation, colors);
                                gradient.setCornerRadius(bannerView.toPixels(16));
                                badge.setBackground(gradient);
                                badge.setId(2131362061);
                                ViewGroup.MarginLayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                                badgeParams.setMarginStart(bannerView.toPixels(12));
                                bannerView.addView(badge, badgeParams);
                                bannerView.setContentDescription(bannerView.getResources().getString(2131951740) + ". "
                                        + bannerView.getResources().getString(2131951732));
                                bannerView.setFocusable(true);
                                bannerView.setOnClickListener(new ButtonClickListener(bannerView, 0));
                            }
                        }
                        bannerView.setVisibility(0);
                        bannerView.postInvalidateOnAnimation();
                    }
                    int statusRes;
                    // Status priority is waiting for live, then stuck, then a sequence ending
                    // before now, then a sparse sequence. 0 means no status and hides the text.
                    if (state.waitingForLive) {
                        statusRes = 2131951750;
                    } else if (state.stuck) {
                        statusRes = 2131951731;
                    } else {
                        FrameSequence current = state.sequence;
                        if (current != null && current.lastTime() < state.now) {
                            statusRes = 2131951728;
                        } else {
                            FrameSequence latest = state.sequence;
                            if (latest != null && latest.sparse) {
                                statusRes = 2131951736;
                            } else {
                                statusRes = 0;
                            }
                        }
                    }
                    AppCompatTextView statusText = view.statusText;
                    statusText.setVisibility(statusRes == 0 ? 8 : 0);
                    if (statusRes != 0) {
                        statusText.setText(statusRes);
                    }
                    FrameSequence sequence = state.sequence;
                    if (sequence != null) {
                        int index = state.frameIndex;
                        if (index >= 0) {
                            long time = ((TimestampedText) sequence.points.get(index)).timestamp;
                            Locale locale = view.getResources().getConfiguration().locale;
                            TimeZone zone = TimeZone.getDefault();
                            // date formats are rebuilt when the locale or time zone changes
                            boolean formatsChanged;
                            // Cached formats are reused only while both the locale string and the
                            // zone ID match the ones they were built for.
                            if (view.dateTimeFormat != null && locale.toString().equals(view.formatLocale) && zone.getID().equals(view.formatZone)) {
                                formatsChanged = false;
                            } else {
                                formatsChanged = true;
                            }
                            if (formatsChanged) {
                                view.formatLocale = locale.toString();
                                view.formatZone = zone.getID();
                                String pattern = DateFormat.getBestDateTimePattern(locale, "yMMMd") + " \u00b7 HH:mm (zzz)";
                                (view.dateTimeFormat = new SimpleDateFormat(pattern, locale)).setTimeZone(zone);
                                String dayPattern = DateFormat.getBestDateTimePattern(locale, "MMMd");
                                (view.dayFormat = new SimpleDateFormat(dayPattern, locale)).setTimeZone(zone);
                            }
                            // The time text and the seek bar description are rewritten only when
                            // the shown time or the formats changed.
                            if (formatsChanged || time != view.shownTime) {
                                view.shownTime = time;
                                String formatted = view.dateTimeFormat.format(new Date(time));
                                AppCompatTextView timeText = view.timeText;
                                timeText.setText(formatted);
                                seekBar.setContentDescription(view.getStringRes(2131951748) + ": " + timeText.getText());
                            }
                            if (!state.seeking) {
                                // The fraction is scaled to the bar's range. For example, progress
                                // 0.25 with a max of 1000 gives 250. The bar is left alone while
                                // the user drags it, so the drag is not overwritten.
                                seekBar.setProgress((int) Math.round(state.progress * seekBar.getMax()));
                            }
                            // Axis labels are recomputed only for a new sequence object or new
                            // formats.
                            if (formatsChanged || view.labelledSequence != state.sequence) {
                                view.labelledSequence = state.sequence;
                                for (int i = 0; i < 4; i++) {
                                    TextView label = view.axisLabels[i];
                                    java.text.DateFormat format = view.dayFormat;
                                    long start = state.sequence.firstTime();
                                    // Four labels split the span evenly. Multiplying before
                                    // dividing keeps precision: first 0 and last 3600000 give 0,
                                    // 1200000, 2400000 and 3600000.
                                    long labelTime = (state.sequence.lastTime() - state.sequence.firstTime()) * i / 3L + start;
                                    label.setText(format.format(new Date(labelTime)));
                                }
                            }
                            FrameSequence timelineSequence = state.sequence;
                            long timelineNow = state.now;
                            view.timeline.bind(timelineSequence, time, timelineNow);
                            FrameSequence overviewSequence = state.sequence;
                            long overviewNow = state.now;
                            view.overview.bind(overviewSequence, time, overviewNow);
                            UiTask task = new UiTask(view, 7);
                            view.chartContainer.post(task);
                        }
                    }
                    if (state.frame != null) {
                        long duration = state.crossfadeMs;
                        // The crossfade is skipped when system animations are off (API 26+), while
                        // seeking, and while paused.
                        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                            duration = 0L;
                        }
                        if (state.seeking || !state.playing) {
                            duration = 0L;
                        }
                        BitmapPair shown = view.shownFrame;
                        BitmapPair frame = state.frame;
                        // With a zero duration the frame is reapplied even if it is the same
                        // object, so an instant switch always lands on the current bitmaps.
                        if (shown != frame || duration == 0L) {
                            Bitmap image = frame.image;
                            view.imageLayer.crossfade(duration, image);
                            Bitmap overlay = state.frame.overlay;
                            view.overlayLayer.crossfade(duration, overlay);
                            view.shownFrame = state.frame;
                        }
                    }
                    return;
                }
            case 13:
                {
                    ((m3.n_2) owner).l();
                    return;
                }
            default:
                {
                    StatusUpdate update = (StatusUpdate) value;
                    ((StatusView) owner).update(update);
                    return;
                }
        }
    }

    @Override
    public void onComplete(X1.l_2 task) {
        TokenRequest request = (TokenRequest) this.target;
        String token;
        // A failed task is treated like a missing token.
        if (task.i()) {
            token = (String) task.g();
        } else {
            token = null;
        }
        long generation = request.generation;
        Context context = (Context) request.context;
        RegistrationCallback callback = (RegistrationCallback) request.callback;
        boolean stale;
        // The generation check and the token save happen under the same lock, so a result from a
        // superseded request is never saved.
        synchronized (FcmRegistrar.lock) {
            // a newer registration request makes this result stale
            stale = generation != FcmRegistrar.currentRequest;
            if (!stale && FcmRegistrar.isValidToken(token)) {
                Diagnostics.put("sdk_current", token);
                SettingsStore.get(context);
                SettingsStore.saveToken(token);
            }
        }
        // Only a current request with an invalid token reports failure; a stale result falls
        // through to the done callback without saving anything.
        if (!stale && !FcmRegistrar.isValidToken(token)) {
            FcmRegistrar.onTokenFailed(context, callback);
            return;
        }
        FcmRegistrar.onTokenDone(context, callback);
    }

    @Override
    public void onFailure(Exception e) {
        Boolean failed = Boolean.TRUE;
        ((MessageDialogFragment.MessageViewModel) target).loading.h(failed);
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown
     * unchanged. Nothing is ever returned; the return type only lets callers write "throw
     * sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
