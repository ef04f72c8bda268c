/*
 * Holds two time-keyed series, copied into sorted, read-only maps, and builds eight hourly
 * ForecastPoint entries starting at the next whole hour. The static helpers check the entries for
 * any value, choose a chart scale, accept only percentages between 0 and 100, and format numbers
 * without grouping.
 */
package app.aurora;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ForecastResult {
    public final Map kpByTime;
    public final Map solarByTime;

    public ForecastResult(TreeMap kp, TreeMap solar) {
        // Copying into a new TreeMap means later changes to the caller's maps do not reach this
        // result.
        kpByTime = Collections.unmodifiableMap(new TreeMap<>(kp));
        solarByTime = Collections.unmodifiableMap(new TreeMap<>(solar));
    }

    public final List buildHourlyEntries(long anchorMillis, Map series, boolean isKp) {
        Map valueMap = isKp ? solarByTime : kpByTime;
        long hourMillis = 3_600_000L;
        // Java division truncates toward zero, so a negative anchor would round up. For example,
        // -1 ms gives 0, and the correction below lowers it to -3,600,000.
        long flooredHour = (anchorMillis / hourMillis) * hourMillis;
        if (anchorMillis < 0 && anchorMillis % hourMillis != 0) {
            flooredHour -= hourMillis;
        }

        // The first entry is the hour after the floor. For example, an anchor of 10:30 or of
        // exactly 10:00 both give entries from 11:00 to 18:00.
        long startTime = flooredHour + hourMillis;
        ArrayList entries = new ArrayList();

        for (int i = 0; i < 8; i++) {
            long time = startTime + i * hourMillis;
            // Values are looked up by exact millisecond key, so a sample not stored at the whole
            // hour is not found and becomes null.
            entries.add(new ForecastPoint(time, toValidPercent(valueMap.get(time)), toValidPercent(series.get(time))));
        }
        return Collections.unmodifiableList(entries);
    }

    public static boolean hasAnyValue(List entries) {
        for (Object entry : entries) {
            if (((ForecastPoint) entry).kp != null) {
                return true;
            }
        }
        return false;
    }

    public static double maxScale(List entries) {
        double maxKp = 0.0;
        for (Object entry : entries) {
            Double kp = ((ForecastPoint) entry).kp;
            if (kp != null) {
                maxKp = Math.max(maxKp, kp.doubleValue());
            }
        }
        // With a maximum of 6 or less, or with no values at all, the scale is 6. Above 6 it is at
        // least 9, otherwise the rounded-up maximum. For example, 7.2 gives 9 and 10.4 gives 11.
        return maxKp <= 6.0 ? 6.0 : Math.max(9.0, Math.ceil(maxKp));
    }

    public static Double toValidPercent(Object value) {
        if (!(value instanceof Number)) {
            return null;
        }
        double percent = ((Number) value).doubleValue();
        // Non-numbers, NaN, infinities and values outside 0 to 100 become null. Both ends, 0 and
        // 100, are kept.
        return !Double.isNaN(percent) && !Double.isInfinite(percent) && percent >= 0.0 && percent <= 100.0 ? percent : null;
    }

    public static final String formatNumber(double value, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // For example, 1234.567 under Locale.US formats as "1234.57", and 5.0 as "5".
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }
}
