/*
 * Finds the first stretch of at least two consecutive days, from tomorrow on, where the parsed
 * outlook reports level 4 or higher. findRange parses the outlook into parallel arrays of levels
 * and date strings, converts each date to a UTC day number and scans for runs. The result carries
 * the first and last day numbers plus the local year at the time of the call.
 */
package app.aurora;

import app.aurora.ChartResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateRange {

    static final long MS_PER_DAY = 86_400_000L;

    /**
     * findRange passes day numbers since the epoch here, not millisecond timestamps.
     */
    public final long startMillis;
    public final long endMillis;
    /** Year of the local display, not UTC. */
    public final int year;

    public DateRange(long startMillis, long endMillis, int year) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.year = year;
    }

    /**
     * Returns null when no qualifying run exists or when any date string fails to parse.
     */
    public static DateRange findRange(String xml, long now, TimeZone tz) {
        ChartResult outlook = NumberParser.parseOutlook(xml);

        // Only days from tomorrow's local date on are considered.
        Calendar localTomorrow = new GregorianCalendar(tz, Locale.US);
        localTomorrow.setTimeInMillis(now);
        localTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        int utcYear = localTomorrow.get(Calendar.YEAR);
        int utcMonth = localTomorrow.get(Calendar.MONTH);
        int utcDay = localTomorrow.get(Calendar.DAY_OF_MONTH);
        Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        utcCal.clear();
        utcCal.set(utcYear, utcMonth, utcDay);
        long tomorrowDay = utcCal.getTimeInMillis() / MS_PER_DAY;

        Calendar localDisplay = new GregorianCalendar(tz, Locale.US);
        localDisplay.setTimeInMillis(now);
        int displayYear = localDisplay.get(Calendar.YEAR);

        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy MMM dd", Locale.US);
        // With strict parsing a malformed or impossible date such as "2024 Feb 30" throws
        // ParseException, and the whole lookup returns null.
        dateFmt.setLenient(false);
        dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        long runStart = -1;
        long runEnd = -1;

        int[] levels = (int[]) outlook.first;
        String[] dates = (String[]) outlook.second;
        for (int i = 0; i < levels.length; i++) {
            long dayNum;
            try {
                dayNum = dateFmt.parse(dates[i]).getTime() / MS_PER_DAY;
            } catch (ParseException e) {
                return null;
            }

            if (dayNum < tomorrowDay) {
                continue;
            }

            // With tomorrowDay 100 and levels 4, 5, 3 on days 100, 101, 102, the run grows to
            // 100..101 and is returned at day 102; a lone high day is dropped because runEnd must
            // exceed runStart.
            if (levels[i] >= 4) {
                if (runStart < 0 || dayNum != runEnd + 1) {
                    if (runStart >= 0 && runEnd > runStart) {
                        return new DateRange(runStart, runEnd, displayYear);
                    }
                    runStart = dayNum;
                }
                runEnd = dayNum;
            } else {
                if (runStart >= 0 && runEnd > runStart) {
                    return new DateRange(runStart, runEnd, displayYear);
                }
                runStart = -1;
            }
        }

        // Handles a run that continues to the last entry.
        if (runStart >= 0 && runEnd > runStart) {
            return new DateRange(runStart, runEnd, displayYear);
        }
        return null;
    }
}
