package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.Test;

public class ForecastRulesTest {

    private static SampledSeries series(long... times) {
        ArrayList points = new ArrayList();
        for (long t : times) {
            points.add(new TimestampedText(t, "x"));
        }
        return new SampledSeries(points, Arrays.asList(1, 2), Arrays.asList(3), times[0]);
    }

    @Test
    public void seriesPicksTheNearestPointAndTheEarlierOneOnATie() {
        SampledSeries s = series(10, 20, 30);
        assertEquals(1, s.indexAt(24));
        assertEquals(1, s.indexAt(25));
        assertEquals(2, s.indexAt(26));
        assertEquals(0, s.indexAt(-5));
        assertEquals(2, s.indexAt(99));
        assertTrue("fewer than two densities", s.sparse);
    }

    @Test
    public void seriesFractionIsClamped() {
        SampledSeries s = series(100, 200, 300);
        assertEquals(0.75, s.fractionAt(250), 1e-9);
        assertEquals(0.0, s.fractionAt(50), 1e-9);
        assertEquals(1.0, s.fractionAt(400), 1e-9);
    }

    @Test
    public void notificationWindowShowsMinutesOnlyWhenNeeded() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        long h21 = 21 * 3600_000L;
        assertEquals("21-23h", new TimeRange(h21, h21 + 2 * 3600_000L, null).format(utc));
        assertEquals("21:30-23:00h", new TimeRange(h21 + 1800_000L, h21 + 2 * 3600_000L, null).format(utc));
    }

    @Test
    public void countryFlagsComeFromValidCodesOnly() {
        assertEquals(new String(Character.toChars(0x1F1E9)) + new String(Character.toChars(0x1F1EA)),
                CountryCodes.toFlagEmoji(" de "));
        assertEquals("XK", CountryCodes.normalize("xk"));
        assertNull(CountryCodes.normalize("ZZ"));
        assertEquals("", CountryCodes.toFlagEmoji(null));
    }

    @Test
    public void locationQuotaIsLiftedOnlyByTheEntitlement() {
        assertTrue(new LocationQuota(4, 5, new TimedFlag(0, false)).hasRoom());
        assertFalse(new LocationQuota(5, 5, new TimedFlag(0, false)).hasRoom());
        assertTrue(new LocationQuota(9, 5, new TimedFlag(7, true)).hasRoom());
    }
}
