package app.aurora;

/**
 * Mutable pair. Nothing here enforces that start is at most end.
 */
public final class TimeRange3 {
    public long start;
    public long end;
    /** ReportSubmitter's foreground session: end - start, kept by its tick (start -1 = not running). */
    public long durationMillis;
}
