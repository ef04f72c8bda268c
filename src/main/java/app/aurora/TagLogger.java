/*
 * Pairs an Android log tag with a message prefix and a minimum priority. The varargs constructor
 * builds a prefix such as "[a,b] " and rejects tags longer than 23 characters. It then probes
 * Log.isLoggable to find the lowest priority enabled for the tag. The three-argument constructor
 * sets all three fields directly. createCohort uses it to carry experiment data, which
 * getAnalyticsParams reports.
 */
package app.aurora;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;


public final class TagLogger {

    public final String tag;

    public final String prefix;

    public final int level;

    public TagLogger(String tag, String... arguments) {
        int count = arguments.length;
        String prefix;
        if (count == 0) {
            prefix = "";
        } else {
            StringBuilder result = new StringBuilder();
            result.append('[');
            for (int i = 0; i < count; i++) {
                String argument = arguments[i];
                // A comma goes before every argument after the first, so ("x", "y") gives "[x,y]
                // "; an empty first argument means the second gets no comma.
                if (result.length() > 1) {
                    result.append(",");
                }
                result.append(argument);
            }
            prefix = result.append("] ").toString();
        }
        this.prefix = prefix;
        this.tag = tag;
        // Checked before isLoggable is called; the tag must be non-null.
        if (this.tag.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", this.tag, 23));
        }

        // Lowest priority that is loggable for this tag.
        int newLevel = 2;
        // Priorities 2 to 7 run from VERBOSE to ASSERT; when none is loggable, level ends at 8 and
        // logVerbose never logs.
        while (newLevel <= 7 && !Log.isLoggable(this.tag, newLevel)) {
            newLevel++;
        }
        level = newLevel;
    }

    public TagLogger(int logLevel, String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
        this.level = logLevel;
    }

    public final String format(String message, Object... args) {
        if (args.length > 0) {
            // Formatting happens only when arguments are given, so a lone message containing '%'
            // is used as it is.
            message = String.format(Locale.US, message, args);
        }
        return prefix.concat(message);
    }

    public final Map getAnalyticsParams() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("experiment", "enlil_banner_v1");
        map.put("variant", tag);
        map.put("group", prefix);
        // The level is reported as is_pro; createCohort stores 0 or 1 there.
        map.put("is_pro", level);

        return Collections.unmodifiableMap(map);
    }

    public final void logVerbose(String message, Object... args) {
        // Logs only when VERBOSE is enabled for this tag.
        if (level <= 2) {
            Log.v(tag, this.format(message, args));
        }
    }
}
