/*
 * Static helpers for the alert schedule, the app language and small parsing jobs. The schedule is
 * kept as minutes after midnight UTC. saveSchedule stores it through AppPrefs and queues a
 * settings sync, and loadSchedule reads it back. formatMinutes and localToUtcMinutes convert
 * between those UTC minutes and local clock time, using today's date for the offset. applyLocale
 * resolves the chosen language against the supported list and applies it through LocaleManager or
 * the resources configuration. The remaining methods parse server JSON fields and an issued-time
 * line, and hash strings with SHA-256.
 */
package app.aurora;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.welvabex.auroraalerts.R;


public abstract class ScheduleUtils {

    public static volatile int state = 1;
    public static boolean flag;
    /** Set under the class lock once the app config fetch has been started in this process. */
    public static boolean dirty;
    public static final String[] slots = new String[100];

    /**
     * Language codes the app can show; any other code falls back through resolveLanguage.
     */
    private static final String[] ISO_LANGUAGES = {"en", "ru", "de", "nb", "sv", "fi", "da", "fr"};

    /**
     * Below API 24 the single locale field is read. On API 33 and later, the LocaleManager's
     * system locale takes precedence, and the per-app locales are written only when they differ
     * from the current ones.
     */
    public static void applyLocale(Context ctx) {
        Configuration configuration = Resources.getSystem().getConfiguration();
        int sdk = Build.VERSION.SDK_INT;
        Locale systemLocale = sdk >= 24 ? configuration.getLocales().get(0) : configuration.locale;
        String lang2 = resolveLanguage(getAppLanguage(ctx), systemLocale.getLanguage());
        if (sdk >= 33) {
            LocaleManager lm = (LocaleManager) ctx.getSystemService(LocaleManager.class);
            LocaleList lm2 = LocaleList.forLanguageTags(lm != null && !lm.getSystemLocales().isEmpty()
                    ? resolveLanguage(getAppLanguage(ctx), lm.getSystemLocales().get(0).getLanguage())
                    : lang2);
            if (lm != null && !Objects.equals(lm2, lm.getApplicationLocales())) {
                lm.setApplicationLocales(lm2);
            }
        } else {
            // AppCompat 1.3 has no per-app locale store below API 33: the language is applied to
            // the app's resources instead.
            Locale locale = Locale.forLanguageTag(lang2);
            Configuration appConfig = ctx.getResources().getConfiguration();
            if (!locale.equals(appConfig.locale)) {
                Locale.setDefault(locale);
                appConfig.setLocale(locale);
                ctx.getResources().updateConfiguration(appConfig, ctx.getResources().getDisplayMetrics());
            }
        }
    }

    /**
     * OK gets a TimePickerConfirmListener built from the picker and listener. Cancel has no
     * listener, so it only closes the dialog.
     */
    public static AlertDialog createTimePickerDialog(Context ctx, TimePickerDialog.OnTimeSetListener listener,
            int hour, int minute, boolean is24Hour) {
        ContextThemeWrapper themed = new ContextThemeWrapper(ctx, 2132017609);
        View view = LayoutInflater.from(themed).inflate(2131558563, null, false);
        TimePicker picker = (TimePicker) view.findViewById(2131362398);
        picker.setIs24HourView(is24Hour);
        picker.setHour(hour);
        picker.setMinute(minute);
        AlertDialog dialog = new AlertDialog.Builder(themed).setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new TimePickerConfirmListener(picker, listener)).create();
        // 3 = SOFT_INPUT_STATE_ALWAYS_HIDDEN
        dialog.getWindow().setSoftInputMode(3);
        return dialog;
    }

    public static String getAppLanguage(Context ctx) {
        // Defaults to "system", which is not in the supported list, so resolveLanguage then falls
        // through to the system language.
        return ctx.getSharedPreferences("FCMSharedPref", 0).getString("app_language", "system");
    }

    /**
     * Example: lang "system" with system "no" gives "nb", with "fi" gives "fi" and with "es" gives
     * "en". A supported lang wins whatever the system language is.
     */
    public static String resolveLanguage(String lang, String systemLang) {
        if (isSupportedLanguage(lang)) return lang;
        if ("no".equals(systemLang)) return "nb";
        return isSupportedLanguage(systemLang) ? systemLang : "en";
    }

    public static boolean isSupportedLanguage(String lang) {
        for (String code : ISO_LANGUAGES) {
            if (code.equals(lang)) return true;
        }
        return false;
    }

    public static TimeRange4 loadSchedule(Context ctx) {
        AppPrefs.getInstance(ctx).getClass();
        // ScheduleValid defaults to true, so with nothing stored the window is 960 to 1260 UTC
        // minutes, which is 16:00 to 21:00 UTC.
        if (!AppPrefs.getPrefs().getBoolean("ScheduleValid", true)) return null;
        return TimeRange4.fromValues(
                AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getInt("TimeStart", 960),
                AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getInt("TimeEnd", 1260)
        );
    }

    /**
     * Accepts the strings "0" and "1", or any number equal to 0 or 1, so 1, 1L and 1.0 all give
     * TRUE. A missing device object, a missing key or any other value gives null, so callers can
     * tell unset apart from false.
     */
    public static Boolean parseDeviceFlag(JSONObject android, int i) {
        JSONObject device = android.optJSONObject("device");
        if (device != null) {
            Object value = device.opt(KeyNames.nameOf(i));
            if ("0".equals(value)) return Boolean.FALSE;
            if ("1".equals(value)) return Boolean.TRUE;
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d == 0.0) return Boolean.FALSE;
                if (d == 1.0) return Boolean.TRUE;
            }
        }
        return null;
    }

    public static String sha256Hex(String value) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0 to 255 before %02x, so negative bytes still print as two
            // hex digits and the result is 64 lowercase characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hash billing identity");
        }
    }

    public static String getScheduleSummary(Context ctx) {
        // No schedule gives the inactive text, and equal start and end give the all-day text.
        // Otherwise the window is printed as local start–end.
        TimeRange4 connectionCheck = loadSchedule(ctx);
        String inactive = connectionCheck == null ? ctx.getString(R.string.schedule_inactive)
                : (connectionCheck.start == connectionCheck.end
                        ? ctx.getString(R.string.schedule_all_day) : null);
        if (inactive != null) return inactive;
        TimeZone zone = TimeZone.getDefault();
        AppPrefs p = AppPrefs.getInstance(ctx);
        StringBuilder sb = new StringBuilder();
        p.getClass();
        AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0);
        // Start and end are each reloaded and print an em dash when missing. Example: 960 and 1260
        // in a zone at UTC+1 give 17:00–22:00.
        TimeRange4 startSchedule = loadSchedule(AppPrefs.appContext);
        StringBuilder append = sb.append(startSchedule == null ? "—" : formatMinutes(startSchedule.start, zone))
                .append("–");
        AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0);
        TimeRange4 endSchedule = loadSchedule(AppPrefs.appContext);
        return append.append(endSchedule != null ? formatMinutes(endSchedule.end, zone) : "—")
                .toString();
    }

    // Converts minutes after midnight UTC to a local "HH:mm" string
    public static String formatMinutes(int minutes, TimeZone timeZone) {
        // Today's date is used, so the offset, daylight saving included, is the one in force
        // today. Example: 1380 minutes in a UTC+2 zone is 23:00 UTC, shown as 01:00 of the next
        // local day.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar calendar1 = new GregorianCalendar(timeZone, Locale.US);
        calendar1.setTimeInMillis(calendar.getTimeInMillis());
        return String.format(Locale.US, "%02d:%02d", calendar1.get(Calendar.HOUR_OF_DAY),
                calendar1.get(Calendar.MINUTE));
    }

    // Converts a local hour and minute to minutes after midnight UTC
    public static int localToUtcMinutes(int i, int i2, TimeZone timeZone) {
        // Example: 18:30 in a UTC+2 zone is 16:30 UTC, returned as 990; 01:00 at UTC+2 wraps to
        // the previous UTC day and gives 1380.
        if (i < 0 || i > 23 || i2 < 0 || i2 > 59) {
            throw new IllegalArgumentException("Invalid local time");
        }
        Calendar calendar = new GregorianCalendar(timeZone, Locale.US);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, i);
        calendar.set(Calendar.MINUTE, i2);
        // Milliseconds are left as they are, since only the hour and minute are read back.
        calendar.set(Calendar.SECOND, 0);
        Calendar calendar2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar2.setTimeInMillis(calendar.getTimeInMillis());
        return (calendar2.get(Calendar.HOUR_OF_DAY) * 60) + calendar2.get(Calendar.MINUTE);
    }

    public static int[] getScheduleLocalHourMinute(Context ctx, boolean isStart) {
        TimeRange4 connectionCheck = loadSchedule(ctx);
        // With no schedule, the current local hour and minute are returned instead.
        if (connectionCheck == null) {
            Calendar calendar = Calendar.getInstance();
            return new int[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
        }
        // The local time is taken from the HH:mm text of formatMinutes, split at the colon and
        // parsed back into two ints.
        String[] split = formatMinutes(isStart ? connectionCheck.start : connectionCheck.end,
                TimeZone.getDefault()).split(":");
        return new int[]{Integer.parseInt(split[0]), Integer.parseInt(split[1])};
    }

    public static void saveSchedule(Context ctx, int utcStartMinutes, int utcEndMinutes) {
        // Both bounds must be UTC minutes within one day, 0 to 1439; 1440 or a negative value
        // throws before anything is written.
        if (utcStartMinutes < 0 || utcStartMinutes > 1439
                || utcEndMinutes < 0 || utcEndMinutes > 1439) {
            throw new IllegalArgumentException("Invalid UTC minute boundary");
        }
        AppPrefs p = AppPrefs.getInstance(ctx);
        // Sync state is initialised before the prefs are written and the request is queued.
        SettingsSync.initState(ctx);
        p.getClass();
        // Each bound is stored along with its local HH:mm text, computed at this moment.
        AppPrefs.setTimeStart(utcStartMinutes, formatMinutes(utcStartMinutes, TimeZone.getDefault()), "");
        AppPrefs.setTimeEnd(utcEndMinutes, formatMinutes(utcEndMinutes, TimeZone.getDefault()), "");
        AppPrefs.getPrefs().edit().putBoolean("ScheduleValid", true).apply();

        // A null tag token is sent as an empty token parameter, and the weekly outlook setting as
        // 1 or 0.
        String accessToken = AppPrefs.getTagToken();
        if (accessToken == null) {
            accessToken = "";
        }
        SettingsSync.enqueue(ctx,
                new StringBuilder("https://service.example/api/android/settings.php?android=1&time=1&version=")
                        .append(Uri.encode("3.4")).append("&startTime=").append(utcStartMinutes)
                        .append("&endTime=").append(utcEndMinutes)
                        .append("&token=").append(Uri.encode(accessToken)).append("&weekly_outlook=")
                        .append(AppPrefs.isWeeklyOutlookEnabled() ? "1" : "0").toString(),
                "time", null, null, false);
    }

    /**
     * ScheduleValid is true only when both responses form a range. Otherwise each bound that
     * parses is still stored alone, and both display strings are blanked.
     */
    public static HashMap buildScheduleMap(Object startResponse, Object endResponse) {
        HashMap local = new HashMap();
        TimeRange4 schedule = TimeRange4.fromValues(startResponse, endResponse);
        local.put("ScheduleValid", schedule != null);

        Integer durationMinutes = TimeRange4.parseMinutes(startResponse);
        Integer parsedLocationValue = TimeRange4.parseMinutes(endResponse);

        if (schedule != null) {
            local.put("TimeStart", schedule.start);
            local.put("TimeEnd", schedule.end);
            local.put("TimeStartString", formatMinutes(schedule.start, TimeZone.getDefault()));
            local.put("TimeEndString", formatMinutes(schedule.end, TimeZone.getDefault()));
        } else {
            if (durationMinutes != null) {
                local.put("TimeStart", durationMinutes);
            }
            if (parsedLocationValue != null) {
                local.put("TimeEnd", parsedLocationValue);
            }
            local.put("TimeStartString", "");
            local.put("TimeEndString", "");
        }

        return local;
    }

    public static Long parseIssuedDate(String input) {
        if (input == null) return null;
        // Matches a line holding ":Issued:", then a four-digit year, three-letter month, two-digit
        // day, four-digit hour and minute and "UTC", with only whitespace around them.
        Matcher m = Pattern.compile(
                "(?m)^\\s*:Issued:\\s*(\\d{4} [A-Za-z]{3} \\d{2} \\d{4} UTC)\\s*$").matcher(input);
        if (!m.find()) return null;
        String value = m.group(1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy MMM dd HHmm 'UTC'", Locale.US);
        // Parsing is strict and in UTC, and it must consume the whole match. An invalid day or
        // month name therefore gives null rather than a rolled-over date; a good match gives epoch
        // milliseconds.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return date == null || position.getIndex() != value.length() ? null : date.getTime();
    }

    public static int parseBannerType(String body) {
        try {
            Object banner = new JSONObject(body).getJSONObject("android").opt("banner");
            // Only 2 and 3 are recognised, as an Integer, a Long or a string. A Double such as
            // 2.0, a missing field, malformed JSON or a missing android object all give 1.
            for (int type : new int[]{2, 3}) {
                if (((banner instanceof Integer || banner instanceof Long)
                        && ((Number) banner).longValue() == type)
                        || String.valueOf(type).equals(banner)) {
                    return type;
                }
            }
        } catch (Exception ignored) {
        }
        return 1;
    }
}
