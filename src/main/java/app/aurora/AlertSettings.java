/*
 * Builds a snapshot of the user's alert setup for status display. load reads settings
 * (SettingsSync's pending snapshot when one exists, otherwise its current settings), the unlock
 * state of each paid alert and the notification permission and channel state. It turns these into
 * bit masks, formatted detail strings and a schedule summary for the constructor, which derives
 * one status color from them. getBoolean and getInt read values leniently and fall back to
 * defaults when a value is missing or malformed.
 */
package app.aurora;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welvabex.auroraalerts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public final class AlertSettings {
    public final boolean notificationsEnabled;
    public final int permissionMask;
    public final int alertMask;
    public final boolean precise;
    public final boolean paused;
    public final int statusColor;
    public final String[] details;
    public final String scheduleSummary;

    public AlertSettings(boolean notificationsEnabled, int permissionMask, int alertMask, String[] details, String scheduleSummary, boolean precise, boolean paused) {
        this.notificationsEnabled = notificationsEnabled;
        this.permissionMask = permissionMask;
        this.alertMask = alertMask;
        this.precise = precise;
        this.paused = paused;
        // Bits 0-2: ovation, kp, solar alerts; bit 3: weekly outlook
        int active = precise ? alertMask : alertMask & ~1;
        // The weekly outlook counts without any purchase, while the three paid alerts count only
        // when also unlocked; e.g. active 0b0110 with permissionMask 0b0010 gives true.
        boolean anyUnlockedActive = (active & 8) != 0 || (active & permissionMask & 7) != 0;
        // Color.RED (-65536) when notifications are off or nothing counted is active. Color.YELLOW
        // (-256) when something is active but no paid alert is unlocked, so only the outlook is
        // on. Otherwise Color.GREEN.
        int color = !notificationsEnabled || !anyUnlockedActive ? -65536
                : (permissionMask & 7) == 0 ? -256
                : -16711936;
        // Downgrades green to yellow when ovation is unlocked and selected but was dropped from
        // active because precise is false; red is kept as it is.
        this.statusColor = !precise && (permissionMask & alertMask & 1) != 0
                && color != -65536 ? -256
                : color;
        this.details = details;
        this.scheduleSummary = scheduleSummary;
    }

    /**
     * Returns the mapped value only when it is a Boolean; a missing key, null or any other type
     * yields the default z.
     */
    public static boolean getBoolean(HashMap map, String str, boolean z) {
        Object obj = map.get(str);
        return obj instanceof Boolean ? (Boolean) obj : z;
    }

    /**
     * Parses the mapped value's string form, passing i2 through to NumberParser.parseInteger, and
     * returns i on any exception; a missing key reaches the parser as the text "null".
     */
    public static int getInt(HashMap map, String str, int i, int i2) {
        try {
            return NumberParser.parseInteger(i2, String.valueOf(map.get(str)));
        } catch (Exception e) {
            return i;
        }
    }

    public static AlertSettings load(Context context) {
        // Called before the settings are read; its return value is not used.
        AppPrefs.getInstance(context);
        PreferenceMap map = SettingsSync.pendingState;
        HashMap settings;
        if (map == null) {
            settings = SettingsSync.currentSettings(context);
        } else {
            settings = map.snapshot();
        }
        String[] strArr = {"com.example.app.ovation", "com.example.app.kp", "com.example.app.solar"};
        String[] strArr2 = {"OvationChecked", "KpChecked", "SolarChecked"};
        int i = 0;
        int i2 = 0;
        // Builds two masks in the same bit order: i marks unlocked products and i2 marks alerts
        // enabled in settings, which count as enabled when unset.
        for (int i3 = 0; i3 < 3; i3++) {
            if (AuroraWidgetHelper.isProductUnlocked(context, strArr[i3])) {
                i |= 1 << i3;
            }
            if (getBoolean(settings, strArr2[i3], true)) {
                i2 |= 1 << i3;
            }
        }
        // Bit value 8 (weekly outlook) is cleared only when the user explicitly chose it off; with
        // no recorded choice it stays set, whatever WeeklyAuroraOutlook holds.
        int i4 = getBoolean(settings, "WeeklyAuroraOutlookUserSelected", false)
                && !getBoolean(settings, "WeeklyAuroraOutlook", true)
                ? i2 : i2 | 8;
        // Pausing clears every alert bit, which the constructor turns into the red status.
        if (getBoolean(settings, "alerts_paused", false)) i4 = 0;
        // Speed is stored as an offset above 300; e.g. a stored 150 gives 450 and the fallback 100
        // gives 400, so the speed detail is left out only for stored values of 0 or less.
        int i5 = 300 + getInt(settings, "speed", 100, 3000);
        int i6 = getInt(settings, "bz", 5, 100);
        int i7 = getInt(settings, "density", 0, 1000);
        int i8 = getInt(settings, "bt", 5, 1000);
        // Only positive thresholds are collected here, and together they replace the generic solar
        // detail line.
        ArrayList desc = new ArrayList();
        if (i5 > 300) desc.add(context.getString(R.string.alert_detail_speed, Integer.valueOf(i5)));
        if (i6 > 0) desc.add(context.getString(R.string.alert_detail_bz, Integer.valueOf(i6)));
        if (i7 > 0) desc.add(context.getString(R.string.alert_detail_density, Integer.valueOf(i7)));
        if (i8 > 0) desc.add(context.getString(R.string.alert_detail_bt, Integer.valueOf(i8)));
        String conditions = context.getString(R.string.alert_detail_srw_conditions);
        String ovation = context.getString(R.string.alert_detail_ovation,
                Integer.valueOf(getInt(settings, "ovation", 30, 100)));
        String kp = context.getString(R.string.alert_detail_kp,
                Integer.valueOf(getInt(settings, "kp", 3, 9)));
        String solar;
        // With no thresholds the generic solar text is used; otherwise the entries are joined with
        // " · ", e.g. two entries give "A · B".
        if (desc.isEmpty()) {
            solar = context.getString(R.string.alert_detail_solar);
        } else {
            StringBuilder summary = new StringBuilder();
            for (Iterator iterator = desc.iterator(); iterator.hasNext(); ) {
                summary.append((CharSequence) iterator.next());
                if (iterator.hasNext()) {
                    summary.append((CharSequence) " · ");
                }
            }
            solar = summary.toString();
        }
        // schedule is null when ScheduleValid is explicitly false; a missing TimeStart or TimeEnd
        // falls back to 960 or 1260.
        TimeRange4 schedule = Boolean.FALSE.equals(settings.get("ScheduleValid")) ? null
                : TimeRange4.fromValues(
                        settings.containsKey("TimeStart") ? settings.get("TimeStart") : 960,
                        settings.containsKey("TimeEnd") ? settings.get("TimeEnd") : 1260);
        String string2;
        if (schedule == null) {
            string2 = context.getString(R.string.disabled_by_schedule);
        } else if (schedule.start == schedule.end) {
            string2 = context.getString(R.string.notifications_always_enabled);
        } else {
            string2 = context.getString(R.string.alert_detail_schedule,
                    ScheduleUtils.formatMinutes(schedule.start, TimeZone.getDefault()),
                    ScheduleUtils.formatMinutes(schedule.end, TimeZone.getDefault()));
        }
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        boolean runtimePermission = Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
        boolean notifications = runtimePermission && NotificationManagerCompat.from(context).areNotificationsEnabled();
        // A disabled alert channel or a blocked channel group also counts as notifications off
        if (notifications && Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel(context.getString(R.string.welvabex_channel_name));
            // A missing channel leaves the flag unchanged, and channel groups are checked only
            // from API 28.
            if (channel != null) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    notifications = false;
                } else if (Build.VERSION.SDK_INT >= 28 && channel.getGroup() != null) {
                    NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
                    if (group != null && group.isBlocked()) notifications = false;
                }
            }
        }
        // precise comes from the active flag of the location loaded with -1, and paused is read
        // again from settings because the alert mask was already cleared above.
        return new AlertSettings(notifications, i, i4,
                new String[]{conditions, ovation, kp, solar}, string2,
                WidgetLocation.load(context, -1).active,
                getBoolean(settings, "alerts_paused", false));
    }
}
