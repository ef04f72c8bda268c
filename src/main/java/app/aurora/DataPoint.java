/*
 * Immutable pair of a value and its timestamp; the constructor takes the value first.
 */
package app.aurora;

public final class DataPoint {
    public final long timestamp;
    public final double value;

    public DataPoint(double value, long timestamp) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
