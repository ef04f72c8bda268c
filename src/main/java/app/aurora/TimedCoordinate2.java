/*
 * Holds an immutable latitude and longitude with a timestamp; the constructor takes the time last
 * and checks no ranges.
 */
package app.aurora;

public final class TimedCoordinate2 {
    public final long timestamp;
    public final double latitude;
    public final double longitude;

    public TimedCoordinate2(double latitude, double longitude, long timestamp) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
