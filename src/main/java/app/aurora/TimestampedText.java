package app.aurora;

/// A text value paired with a timestamp.
public final class TimestampedText {
    public final long timestamp;
    public final String text;

    /**
     * Both values are stored unchanged, and text is not checked for null.
     */
    public TimestampedText(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}
