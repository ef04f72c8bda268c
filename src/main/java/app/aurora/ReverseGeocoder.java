/*
 * Turns a latitude and longitude into a display place name using an HTTP geocoding service.
 * lookupLocality checks both coordinates and requests the locale's language, falling back to
 * "system". It then builds the place text from the locality and country fields of the JSON reply.
 * It passes the normalized country code to CountryLookup.storeName and returns the place text. Any
 * reply it cannot use yields null.
 */
package app.aurora;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReverseGeocoder {
    public final double latitude;
    public final double longitude;
    public final Locale locale;
    public final Context context;

    public ReverseGeocoder(double latitude, double longitude, Context context, Locale locale) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locale = locale;
        this.context = context;
    }

    public final String lookupLocality() throws JSONException, java.io.IOException {
        double latitude = this.latitude;
        NumberParser.parseRangedNumber(String.valueOf(latitude), -90.0, 90.0);
        double longitude = this.longitude;
        NumberParser.parseRangedNumber(String.valueOf(longitude), -180.0, 180.0);

        Locale locale = this.locale;
        String language = locale == null ? null : locale.getLanguage();
        byte[] response = HttpClient.postForm(16384, 5000, "https://api.example/android/geocoder.php?lat=" + Double.toString(latitude) + "&lon=" + Double.toString(longitude) + "&lang=" + ScheduleUtils.resolveLanguage("system", language));
        String payload = new String(response, StandardCharsets.UTF_8);
        EntitlementReader result = null;

        // Leaves result null, so the method returns null without storing anything, when the reply
        // is over 16384 characters, when ok is not the boolean true (the string "true" does not
        // count), or when the locality is missing or a placeholder.
        if (payload.length() <= 1024 * 16) {
            JSONObject json = new JSONObject(payload);
            if (Boolean.TRUE.equals(json.opt("ok"))) {
                String locality = SettingsUtils.optTrimmedString(json, "locality", 200);
                if (locality != null && !LocationText.isPlaceholder(locality)) {
                    String code = SettingsUtils.optTrimmedString(json, "country_code", 3);
                    String place = LocationText.formatPlace(locality, null, null, code, SettingsUtils.optTrimmedString(json, "country", 200));
                    String normalizedCode = CountryCodes.normalize(code);
                    // primary holds the formatted place and secondary the normalized code; both
                    // are read back below.
                    result = new EntitlementReader(3, place, normalizedCode);
                }
            }
        }

        if (result == null) {
            return null;
        }
        String code = (String) result.secondary;
        CountryLookup.storeName(this.context, latitude, longitude, code);
        return (String) result.primary;
    }
}
