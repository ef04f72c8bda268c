/*
 * Resolves the coordinates and label a home-screen widget shows, read from preferences keyed by
 * the widget id. Fixed mode uses the stored coordinates and name. gps and the default app mode
 * take an entry from AppPrefs' location list, where index 0 is the GPS entry.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;


public final class WidgetLocation {
    public final double latitude;
    public final double longitude;
    public final String name;
    public final boolean active;
    public final boolean gps;

    public WidgetLocation(double latitude, double longitude, String name, boolean active, boolean gps) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.active = active;
        this.gps = gps;
    }

    public static WidgetLocation load(Context context, int widgetId) {
        SharedPreferences prefs = SettingsUtils.getPreferences(context);
        // Every key has this prefix. For example, widget 7 reads widget.7.mode, widget.7.lat and
        // so on.
        String prefix = "widget." + widgetId + ".";
        AppPrefs appPrefs = AppPrefs.getInstance(context);
        String mode = prefs.getString(prefix + "mode", "app");

        appPrefs.getClass();
        String[][] locations = AppPrefs.getLocations();
        if ("fixed".equals(mode)) {
            try {
                return new WidgetLocation(NumberParser.parseRangedNumber(prefs.getString(prefix + "lat", null), -90.0, 90.0), NumberParser.parseRangedNumber(prefs.getString(prefix + "lon", null), -180.0, 180.0), prefs.getString(prefix + "name", ""), true, false);
            } catch (IllegalArgumentException ignored) {
                // If parsing either stored value throws IllegalArgumentException, the widget gets
                // an inactive location at 0,0 with an empty name instead of an error.
                return new WidgetLocation(0.0, 0.0, "", false, false);
            }
        }
        int index = "gps".equals(mode) ? 0 : AppPrefs.getSelectedLocation();
        String[] loc = locations[index];
        double latitude = Double.parseDouble(loc[0]);
        double longitude = Double.parseDouble(loc[1]);
        boolean isGps = index == 0;
        // Non-GPS entries are always active. The GPS entry is active if AppPrefs has a saved
        // location or its coordinates are neither 0,0 nor 1,1. For example, 0,0 with nothing saved
        // is inactive, while 0.5,0 is active.
        boolean active = !isGps || AppPrefs.hasSavedLocation() || (latitude != 0.0 || longitude != 0.0) && (latitude != 1.0 || longitude != 1.0);

        return new WidgetLocation(latitude, longitude, loc[2], active, isGps);
    }

    public final String formatCoordinates() {
        // Locale.US keeps a decimal point whatever the device locale. For example, 51.5 and -0.12
        // become "51.5000,-0.1200".
        return String.format(Locale.US, "%.4f,%.4f", this.latitude, this.longitude);
    }
}
