/*
 * Stand-in for yayandroid LocationManager's Configurations (com.yayandroid:LocationManager, not
 * served by any registry here): only defaultConfiguration, which the app's old ShortFragment calls.
 */
package com.yayandroid.locationmanager.configuration;

public final class Configurations {
    private Configurations() {}

    public static LocationConfiguration defaultConfiguration(String rationalMessage, String gpsMessage) {
        return new LocationConfiguration(rationalMessage, gpsMessage);
    }
}
