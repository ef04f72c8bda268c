/*
 * Snapshot of the saved place count, the free cap, and the entitlement flag with its timestamp.
 */
package app.aurora;

// Entitlement decision for storing locations.
public final class LocationQuota {

    public final int savedCount;

    public final int freeLimit;

    public final boolean gpsAllowed;

    public final long revision;

    public LocationQuota(int savedCount, int freeLimit, TimedFlag entitlement) {
        this.savedCount = savedCount;
        this.freeLimit = freeLimit;
        this.gpsAllowed = entitlement.enabled;
        this.revision = entitlement.timestamp;
    }

    /**
     * An entitlement always grants room; otherwise 4 saved with a cap of 5 has room and 5 saved
     * does not.
     */
    public boolean hasRoom() {
        return gpsAllowed || savedCount < freeLimit;
    }
}
