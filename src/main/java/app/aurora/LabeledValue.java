/*
 * Immutable record pairing a label and value string with a timestamp, all fixed at construction.
 */
package app.aurora;

public final class LabeledValue {
    public final long timestamp;
    public final String label;
    public final String value;

    public LabeledValue(String label, String value, long timestamp) {
        this.timestamp = timestamp;
        this.label = label;
        this.value = value;
    }
}
