package app.aurora;

/**
 * A validated time-of-day range in minutes, built from a pair of raw bound values.
 */
public final class TimeRange4 {
    /** First minute of the range, 0..1439 when produced by {@link #fromValues}. */
    public int start;
    /** Last minute of the range, 0..1439 when produced by {@link #fromValues}. */
    public int end;

    /**
     * Parses one raw bound into whole minutes, or null when it is not usable.
     *
     * <p>Booleans and null are rejected. A number must be finite, non-negative,
     * integral and no larger than {@code Integer.MAX_VALUE}. Anything else is
     * stringified and must be a plain run of ASCII digits that fits in an int.
     * Never throws.</p>
     *
     * @param v raw bound value, or null
     * @return the bound as whole minutes, or null
     */
    public static Integer parseMinutes(Object v) {
        if (v instanceof Boolean) {
            return null;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Fractions such as 90.5 fail the rint test. Checking the range before the cast keeps
            // (int) from clamping large values.
            if (Double.isNaN(d) || Double.isInfinite(d) || d < 0 || d > Integer.MAX_VALUE ||
                    d != Math.rint(d)) {
                return null;
            }
            return Integer.valueOf((int) d);
        }
        try {
            // A null v throws here and is caught, so the result is null.
            String s = v.toString();
            // Signs, spaces, decimals and the empty string are rejected. Digit runs too long for a
            // long make parseLong throw, which is caught.
            if (!s.matches("[0-9]+")) {
                return null;
            }
            long n = Long.parseLong(s);
            if (n > Integer.MAX_VALUE) {
                return null;
            }
            return Integer.valueOf((int) n);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a range from two raw bounds, or null when either bound fails
     * {@link #parseMinutes(Object)} or is still outside {@code 0..1439} after
     * normalisation.
     *
     * <p>An end in {@code [1440, 2880)} that lies less than a day after an in-day
     * start is moved back by 1440 minutes; a start of 1440 or more that equals
     * an in-day end plus 1380 is replaced by the end.</p>
     *
     * @param startObj raw start-of-range bound
     * @param endObj   raw end-of-range bound
     * @return a range with both bounds in {@code 0..1439}, or null
     */
    public static TimeRange4 fromValues(Object startObj, Object endObj) {
        Integer start = parseMinutes(startObj);
        Integer end = parseMinutes(endObj);
        if (start == null || end == null) {
            return null;
        }
        // Example: start 1320 and end 1500 gives 1500 - 1440 = 60 < 1320, so end becomes 60. With
        // start 60 and end 1500, 60 >= 60, so end stays 1500 and the range is rejected.
        if (start >= 1440 || end < 1440 || end >= 2880 || end - 1440 >= start) {
            // Example: end 100 and start 1480 gives start 100. The equal bounds then count as a
            // full day in isShort.
            if (start >= 1440 && end < 1440 && start == end + 1380) {
                start = end;
            }
        } else {
            end -= 1440;
        }
        if (start < 1440 && end < 1440) {
            TimeRange4 tr = new TimeRange4();
            tr.start = start.intValue();
            tr.end = end.intValue();
            return tr;
        }
        return null;
    }

    /** Whether the range spans less than two hours; equal bounds count as a full day. */
    public boolean isShort() {
        // Wraps past midnight: start 1400 and end 30 gives 70, which is short. Start 1380 and end
        // 60 gives 120, which is not short.
        int len = start == end ? 1440 : ((end - start) + 1440) % 1440;
        return len < 120;
    }
}
