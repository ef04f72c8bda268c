package app.aurora;

/// A pair of optional coordinates at a timestamp.
public final class TimedCoordinate {
    public final long timestamp;
    public final Double latitude;
    public final Double longitude;

    /**
     * Latitude and longitude are boxed, so either may be null; the timestamp cannot be.
     */
    public TimedCoordinate(long timestamp, Double latitude, Double longitude) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
