/*
 * Immutable forecast interval holding start and end epoch milliseconds, an optional symbol code
 * and an optional cloudiness value. formatRange renders the interval as a 24-hour span in a given
 * time zone.
 */
package app.aurora;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeRange2 {
    public final long startMillis, endMillis;
    public final Integer symbolCode;

    public final Double cloudiness;

    public TimeRange2(long startMillis, long endMillis, Integer code, Double cloudiness) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.symbolCode = code;
        this.cloudiness = cloudiness;
    }

    /**
     * When both ends fall on the hour, the minutes are dropped: 14:00 and 17:00 give 14–17, while
     * 14:00 and 17:30 stay 14:00–17:30. A new formatter is built for each call, so no
     * SimpleDateFormat is shared.
     */
    public final String formatRange(TimeZone tz) {
        java.text.DateFormat fmt = new java.text.SimpleDateFormat("HH:mm", Locale.US);
        fmt.setTimeZone(tz);
        String start = fmt.format(new Date(startMillis));
        String end = fmt.format(new Date(endMillis));
        if (start.endsWith(":00") && end.endsWith(":00")) {
            start = start.substring(0, 2);
            end = end.substring(0, 2);
        }
        return start + "–" + end;
    }
}
