/*
 * Checks two-letter country codes against the JDK's ISO list plus "XK", and turns a valid code
 * into its flag emoji; invalid input gives null from normalize and an empty string from
 * toFlagEmoji.
 */
package app.aurora;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class CountryCodes {
    public static final HashSet validCodes;

    static {
        HashSet hashSet = new HashSet(Arrays.asList(Locale.getISOCountries()));
        validCodes = hashSet;
        hashSet.add("XK");
    }

    public static String normalize(String alpha2) {
        if (alpha2 == null) {
            return null;
        }
        // Trims and upper-cases before the lookup, so " no " becomes "NO".
        String code = alpha2.trim().toUpperCase(Locale.ROOT);
        if (validCodes.contains(code)) {
            return code;
        }
        return null;
    }

    public static String toFlagEmoji(String alpha2) {
        String code = normalize(alpha2);
        if (code == null) {
            return "";
        }
        StringBuilder emoji = new StringBuilder();
        // Offset from 'A' to the regional indicator symbols
        int base = 127397;
        for (int i = 0; i < 2; i++) {
            // Each letter maps on its own, e.g. 'A' (65) + 127397 = U+1F1E6, and the two code
            // points together form the flag.
            emoji.append(new String(Character.toChars(code.charAt(i) + base)));
        }
        return emoji.toString();
    }
}
