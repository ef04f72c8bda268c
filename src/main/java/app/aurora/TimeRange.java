/*
 * Holds a time range in epoch milliseconds with an optional tag, and formats it as start-end hours
 * in a given time zone.
 */
package app.aurora;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeRange {

    public final long startMillis;
    public final long endMillis;
    public final Integer tag;

    public TimeRange(long startMillis, long endMillis, Integer tag) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.tag = tag;
    }

    public final String format(TimeZone tz) {
        Calendar startCal = Calendar.getInstance(tz);
        Calendar endCal = Calendar.getInstance(tz);
        startCal.setTimeInMillis(startMillis);
        endCal.setTimeInMillis(endMillis);

        // Only minutes are checked, so seconds are dropped. Example: 21:00 to 23:00 gives 21-23h,
        // while 21:30 to 23:00 gives 21:30-23:00h.
        boolean whole = startCal.get(Calendar.MINUTE) == 0
                && endCal.get(Calendar.MINUTE) == 0;
        DateFormat frmt = new SimpleDateFormat(whole ? "HH" : "HH:mm",
                Locale.US);
        frmt.setTimeZone(tz);
        return frmt.format(new Date(startMillis)) + "-" + frmt.format(new Date(endMillis)) + "h";
    }
}
