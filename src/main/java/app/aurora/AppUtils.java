package app.aurora;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import androidx.appcompat.widget.AppCompatButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, dialogs and feed loaders (also called AuroraUtils).
 */
public final class AppUtils {
    /** Mirror hosts are tried first ("prefer_mirror_sources"). */
    public static volatile boolean preferApiHost;

    /** GPS tracking: the holder of the running attempt, and whether the last one ended without a fix; guarded by the class lock. */
    public static Object cachedValue;
    public static boolean initialized;

    private AppUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static long absoluteDifference(long a, long b) {
        return Math.abs(a - b);
    }

    /** The dialogs' full-width primary button: white bold text on a rounded blue background. */
    public static AppCompatButton createActionButton(Context context, View.OnClickListener onClick) {
        AppCompatButton b = new AppCompatButton(context, null);
        // OK unless the caller gives the button its own text (the trend and info dialogs don't).
        b.setText(android.R.string.ok);
        b.setTextColor(-1);
        b.setTextSize(17.0f);
        b.setTypeface(null, Typeface.BOLD);
        b.setAllCaps(false);
        b.setBackgroundTintList(null);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(-16748801);
        bg.setCornerRadius(dpToPx(context, 14));
        b.setBackground(bg);
        b.setPadding(dpToPx(context, 12), dpToPx(context, 10), dpToPx(context, 12), dpToPx(context, 10));
        b.setMinHeight(dpToPx(context, 46));
        b.setMinimumHeight(dpToPx(context, 46));
        b.setOnClickListener(onClick);
        return b;
    }

    public static AppCompatButton createActionButton(Context context, Runnable onClick) {
        return createActionButton(context, new RunnableClick(1, onClick));
    }

    /** Dark rounded card behind the dialogs' content. */
    public static GradientDrawable createCardBackground(Context context) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(-16245460);
        card.setCornerRadius(dpToPx(context, 24));
        card.setStroke(dpToPx(context, 1), -11701621);
        return card;
    }

    /** Transparent window so the card's corners show; screen width less 32 dp, at most 380 dp. */
    public static void styleDialogWindow(Dialog dialog) {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        Context context = dialog.getContext();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(Math.min(context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 32), dpToPx(context, 380)), -2);
    }

    /** A table cell as a number; numeric strings count, anything else throws. */
    public static double readDouble(JSONArray row, int index) throws JSONException {
        double value = row.getDouble(index);
        if (!isFinite(value)) throw new JSONException("Not a number");
        return value;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Inclusive bounds; NaN and infinities fail. */
    public static double validateMeasurement(double value, double min, double max) {
        if (!isFinite(value) || value < min || value > max) throw new IllegalArgumentException("Invalid measurement");
        return value;
    }

    public static boolean isValidLatLon(double latitude, double longitude) {
        return isFinite(latitude) && isFinite(longitude) && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    /** Minutes the solar wind takes from L1 (1.5 million km) to Earth at speed km/s. */
    public static long speedToDelay(double speed) {
        validateMeasurement(speed, Double.MIN_VALUE, 10000.0);
        return Math.round(1_500_000.0 / speed / 60.0);
    }

    /**
     * Rows of an ACE text feed (SWEPAM: density, speed; magnetometer: bx, by, bz, bt) as
     * (time, primary, secondary): speed and density, or bz and bt. Comment lines, rows with a bad
     * status and missing values (-9999.9, -1.00e+05) are skipped.
     */
    public static ArrayList<TimedCoordinate2> parseAceData(String text, boolean magnetometer) {
        ArrayList<TimedCoordinate2> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HHmm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String line : text.split("\\r?\\n")) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || line.startsWith(":") || f.length < (magnetometer ? 11 : 10)) continue;
            try {
                if (Integer.parseInt(f[6]) != 0) continue;
                double primary = Double.parseDouble(f[magnetometer ? 9 : 8]);
                double secondary = Double.parseDouble(f[magnetometer ? 10 : 7]);
                if (primary <= -9999 || secondary <= -9999) continue;
                long time = format.parse(f[0] + " " + f[1] + " " + f[2] + " " + f[3]).getTime();
                rows.add(new TimedCoordinate2(primary, secondary, time));
            } catch (Exception skipped) {
            }
        }
        return rows;
    }

    /** The row closest in time; on a tie the earlier one in the list. */
    public static TimedCoordinate2 nearestMeasurement(ArrayList<TimedCoordinate2> rows, long time) {
        TimedCoordinate2 best = null;
        for (TimedCoordinate2 row : rows) {
            if (best == null || Math.abs(row.timestamp - time) < Math.abs(best.timestamp - time)) best = row;
        }
        if (best == null) throw new IllegalArgumentException("No measurements");
        return best;
    }

    /** The feed at url, checked and trimmed by its parser (NumberParser.parseFeedBody); a failed download throws unchecked. */
    public static String fetchUrl(String url, String key) {
        try {
            return NumberParser.parseFeedBody(key, HttpClient.fetchString(url));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The loader's value for url. The mirror addresses are not part of this build, so the primary source is read. */
    public static Object fetchFromMirrors(String url, ValueSource loader) {
        return loader.lookup(url);
    }

    /** Paused alerts are sent with every alert switched off. */
    public static void applyPausedAlerts(Map state, Map<String, String> parameters) {
        if (!Boolean.TRUE.equals(state.get("alerts_paused"))) return;
        for (String key : new String[] {"disabledOvation", "disabledKp", "disabledSolar"}) parameters.put(key, "false");
        parameters.put("weekly_outlook", "0");
    }

    public static synchronized void incrementGpsAttemptRevision(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE);
        prefs.edit().putLong("gps_attempt_revision", prefs.getLong("gps_attempt_revision", 0L) + 1L).apply();
    }

    /** The system screen of this app's notification settings. */
    public static Intent notificationSettingsIntent(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    /** Makers whose own power and notification managers can hold back alerts. */
    public static boolean isAlternativeVendor() {
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        for (String vendor : new String[] {"xiaomi", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "meizu"}) {
            if (maker.contains(vendor)) return true;
        }
        return false;
    }

    public static String formatUtc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Only the named fields that are present. */
    public static JSONObject copyFields(JSONObject source, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (source.has(key)) out.put(key, source.get(key));
        }
        return out;
    }

    public static JSONObject errorToJson(Context context, Exception error) throws JSONException {
        JSONObject json = new JSONObject().put("type", error.getClass().getSimpleName())
                .put("message", NumberParser.describeError(context, error));
        if (error instanceof BillingRequestException) {
            json.put("detail", ((BillingRequestException) error).detail);
        }
        return json;
    }

    /** A copy without tokens, signatures, keys or account and installation ids, at any depth. */
    public static JSONObject sanitizeProfile(JSONObject profile) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String key = it.next();
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.contains("token") || lower.contains("signature") || lower.contains("key")
                    || lower.contains("account") || lower.contains("installation")) continue;
            Object value = profile.get(key);
            out.put(key, value instanceof JSONObject ? sanitizeProfile((JSONObject) value) : value);
        }
        return out;
    }

    // Paywall helpers (BILLING).

    /**
     * The plan to show as chosen: the user's plan while it is offered (or while nothing is loaded
     * yet); otherwise six months when offered, else the first offered plan; null when none is.
     */
    public static SubscriptionPeriod resolvePlan(SubscriptionPeriod chosen, java.util.EnumMap offered) {
        if (offered.isEmpty() || chosen != null && offered.containsKey(chosen)) {
            return chosen;
        }
        if (offered.containsKey(SubscriptionPeriod.SIX_MONTHS)) {
            return SubscriptionPeriod.SIX_MONTHS;
        }
        return (SubscriptionPeriod) offered.keySet().iterator().next();
    }

    /**
     * Whole percent saved by six months against six single months, when both prices are known in
     * the same currency; 0 otherwise.
     */
    public static int savingsPercent(ProductDetails monthly, ProductDetails sixMonths) {
        if (monthly == null || sixMonths == null || monthly.priceAmountMicros <= 0
                || sixMonths.priceAmountMicros <= 0 || !monthly.currencyCode.equals(sixMonths.currencyCode)) {
            return 0;
        }
        return (int) Math.round(100.0 - sixMonths.priceAmountMicros * 100.0 / (monthly.priceAmountMicros * 6.0));
    }

    /** The plan's price in its currency for the locale; an unknown currency code throws IllegalArgumentException. */
    public static String formatPrice(ProductDetails details, java.util.Locale locale) {
        java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(java.util.Currency.getInstance(details.currencyCode));
        return format.format(details.priceAmountMicros / 1000000.0);
    }
}
