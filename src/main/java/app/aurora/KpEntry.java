/*
 * Immutable record of a timestamp, a boxed value that may be null, and an integer level.
 */
package app.aurora;

public final class KpEntry {
    public final int level;
    public final Integer value;
    public final long timestamp;

    public KpEntry(long timestamp, Integer value, int level) {
        this.timestamp = timestamp;
        this.value = value;
        this.level = level;
    }
}
