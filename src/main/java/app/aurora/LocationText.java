/*
 * Static helpers that clean place-name text, build a "name, country (gps)" label, spot placeholder
 * names and test whether two coordinates lie within a distance. normalize is the first step of
 * every text helper.
 */
package app.aurora;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class LocationText {
    public static final Pattern letterCodes = Pattern.compile("[A-Za-z]{2,3}");
    public static final Pattern gpsSuffix = Pattern.compile("(?i)\\s*\\(gps\\)");
    public static final Pattern gpsPlaceholder = Pattern.compile("(?i)(GPS(?:[ -](?:location|локация))?|n/a|null|unknown|Location unavailable|Локация недоступна)(?:\\s*\\(gps\\))?");
    public static final Pattern gpsCoordinates = Pattern.compile("-?\\d+(?:\\.\\d+)?,\\s*-?\\d+(?:\\.\\d+)?\\s*\\(gps\\)");
    public static final Pattern lineBreaks = Pattern.compile("[;|\\r\\n]+");
    public static final Pattern whitespace = Pattern.compile("\\s+");

    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // ; and | and line breaks become spaces, then whitespace runs collapse: " Oslo;\n Norway "
        // becomes "Oslo Norway". Empty or literal "null" text becomes null.
        String trim = whitespace.matcher(lineBreaks.matcher(text).replaceAll(" ")).replaceAll(" ").trim();
        if (trim.isEmpty() || trim.equalsIgnoreCase("null")) {
            return null;
        }
        return trim;
    }

    public static String formatPlace(String primary, String secondary, String tertiary, String countryCode, String countryName) {
        String normalize = null;
        String[] candidates = {primary, secondary, tertiary};
        for (int i = 0; i < 3; i++) {
            normalize = normalize(candidates[i]);
            if (normalize != null) {
                break;
            }
        }
        if (normalize == null) {
            return null;
        }
        String country = normalize(countryCode);
        // A two- or three-letter code is preferred and uppercased; otherwise the country name is
        // used. Example: ("Tromsø", null, null, "no", "Norway") gives "Tromsø, NO (gps)".
        if (country == null || !letterCodes.matcher(country).matches()) {
            country = normalize(countryName);
        } else {
            country = country.toUpperCase(Locale.US);
        }
        StringBuilder sb = new StringBuilder(normalize);
        if (country != null) {
            sb.append(", ").append(country);
        }
        return markAsGps(sb.toString());
    }

    public static boolean isWithinRadius(double latitude1, double longitude1, double latitude2, double longitude2, double limitMeters) {
        if (Double.isNaN(latitude1) || Double.isNaN(longitude1) || Double.isNaN(latitude2) || Double.isNaN(longitude2)) {
            return false;
        }
        double latitude = Math.toRadians(latitude2 - latitude1);
        double longitude = Math.toRadians(longitude2 - longitude1);
        double temp1 = Math.sin(latitude / 2.0) * Math.sin(latitude / 2.0) + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(longitude / 2.0) * Math.sin(longitude / 2.0);
        // Haversine distance: 6371.0 * 2000.0 is twice a 6371 km earth radius in meters, and
        // min(1.0) keeps rounding from pushing asin outside its domain. Any NaN coordinate gives
        // false.
        return Math.asin(Math.sqrt(Math.min(1.0, temp1))) * (6371.0 * 2000.0) <= limitMeters;
    }

    public static boolean isPlaceholder(String str) {
        str = normalize(str);
        // Bare coordinate labels such as "69.6, 18.9 (gps)" count as placeholders too.
        return str == null || gpsPlaceholder.matcher(str).matches() || gpsCoordinates.matcher(str).matches();
    }

    public static String markAsGps(String str) {
        str = normalize(str);
        if (str == null) {
            return null;
        }
        // Existing "(gps)" tags are stripped case-insensitively first, so "Oslo (GPS)" becomes
        // "Oslo (gps)" rather than getting a second tag.
        str = gpsSuffix.matcher(str).replaceAll("").trim();
        if (str.isEmpty()) {
            return null;
        }
        return str + " (gps)";
    }
}
