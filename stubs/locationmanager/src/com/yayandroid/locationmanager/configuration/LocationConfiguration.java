/*
 * Stand-in for yayandroid LocationManager's LocationConfiguration (com.yayandroid:LocationManager,
 * not served by any registry here): only what the app's old ShortFragment uses. Holds the two
 * messages given to Configurations.defaultConfiguration.
 */
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    public final String rationalMessage;
    public final String gpsMessage;

    LocationConfiguration(String rationalMessage, String gpsMessage) {
        this.rationalMessage = rationalMessage;
        this.gpsMessage = gpsMessage;
    }
}
