package app.aurora;

/**
 * Mutable pair. Nothing here enforces that start is at most end.
 */
public final class TimeRange3 {
    public long start;
    public long end;
    /** ReportSubmitter's session: the time the dashboard has stayed on screen, added up by its tick. */
    public long durationMillis;
}
