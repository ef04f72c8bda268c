/*
 * Static pass-through helpers that ask a LocationManager whether location services are on and for
 * its GNSS hardware model name and year; each needs a non-null manager.
 */
package app.location;

import android.location.LocationManager;

public abstract class LocationManagerHelper {
    public static boolean isLocationServiceEnabled(LocationManager locationManager) {
        return locationManager.isLocationEnabled();
    }

    public static String getGnssHardwareModelName(LocationManager locationManager) {
        return locationManager.getGnssHardwareModelName();
    }

    public static int getGnssYearOfHardware(LocationManager locationManager) {
        return locationManager.getGnssYearOfHardware();
    }
}
