package app.aurora;

/**
 * Holds an on/off flag with a timestamp; the no-argument constructor leaves them false and zero.
 */
public final class TimedFlag {
    public boolean enabled;
    public long timestamp;

    public TimedFlag() {
    }

    public TimedFlag(long timestamp, boolean enabled) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
