package app.aurora;

/**
 * A saved or GPS location pinned on the aurora-oval map. label is drawn inside the marker circle,
 * address holds the OVATION probability text fetched for the point (an em dash until known).
 */
public final class MapMarker {
    public final double latitude;
    public final double longitude;
    public String label;
    public final boolean isGps;
    public final int id;
    public String address = "\u2014";
    public boolean showBadge;

    public MapMarker(double latitude, double longitude, String label, boolean isGps, int id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
        this.isGps = isGps;
        this.id = id;
    }
}
