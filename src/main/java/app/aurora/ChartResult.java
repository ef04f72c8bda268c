package app.aurora;

/**
 * Result pair of a parse: for the 27-day outlook (kind 5, NumberParser.parseOutlook) first holds the
 * Kp levels (int[]) and second the row dates (String[]), one per outlook row.
 */
public final class ChartResult {
    public final int kind;
    public final Object first;
    public final Object second;

    public ChartResult(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
