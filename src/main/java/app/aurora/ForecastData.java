/*
 * Holds forecast values, each with a timestamp, where -1 means no value. parseForecast and toJson
 * round-trip it through a JSON string, and applyResponse fills the probability pair from a raw
 * feed.
 */
package app.aurora;

import java.util.Locale;

import org.json.JSONObject;

public final class ForecastData {
    public long probabilityAt;
    public long kpAt;
    public long cloudsAt;
    public boolean failed;
    public int overhead = -1;
    public int horizon = -1;
    public int clouds = -1;
    public double kp = -1.0;

    public static String formatKp(double value) {
        // Only exact thirds, or .3, get a sign: 3.33 gives "Kp 3+", 3.67 gives "Kp 4−" with a
        // Unicode minus, 3.0 gives "Kp 3", and 3.5 falls through to "Kp 3.5".
        int whole = (int) Math.floor(value);
        long percent = Math.round((value - whole) * 100.0);
        if (percent == 33 || percent == 30) {
            return "Kp " + whole + "+";
        }
        if (percent == 67) {
            return "Kp " + (whole + 1) + "\u2212";
        }
        if (percent == 0) {
            return "Kp " + whole;
        }
        return String.format(Locale.US, "Kp %.1f", value);
    }

    public static ForecastData parseForecast(String json) {
        ForecastData data = new ForecastData();
        try {
            JSONObject root = new JSONObject(json);

            int h = root.optInt("overhead", -1);
            int l = root.optInt("horizon", -1);
            int c = root.optInt("clouds", -1);

            // overhead and horizon are accepted only as a pair, both within 0..100, and their
            // timestamp is kept only with them. Negative timestamps are clamped to 0, which
            // isStale treats as unset.
            if (h >= 0 && h <= 100 && l >= 0 && l <= 100) {
                data.overhead = h;
                data.horizon = l;
                long t = root.optLong("probabilityAt");
                data.probabilityAt = Math.max(0L, t);
            }
            if (c >= 0 && c <= 100) {
                data.clouds = c;
                long t = root.optLong("cloudsAt");
                data.cloudsAt = Math.max(0L, t);
            }

            double k = root.optDouble("kp", -1.0);
            if (!Double.isNaN(k) && !Double.isInfinite(k) && k >= 0.0 && k <= 9.0) {
                data.kp = k;
                long t = root.optLong("kpAt");
                data.kpAt = Math.max(0L, t);
            }

            data.failed = root.optBoolean("failed");
        } catch (Exception ignored) {
        }
        return data;
    }

    // Stale when unset, in the future, or at least an hour old
    public static boolean isStale(long timestamp, long currentTime) {
        // Example: with now at 10,000,000 and a timestamp of 6,400,000 the age is exactly
        // 3,600,000 ms, so the value is stale.
        return timestamp <= 0 || currentTime < timestamp || currentTime - timestamp >= 3600000L;
    }

    public final String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("overhead", overhead);
            root.put("horizon", horizon);
            root.put("clouds", clouds);
            root.put("kp", kp);
            root.put("probabilityAt", probabilityAt);
            root.put("kpAt", kpAt);
            root.put("cloudsAt", cloudsAt);
            root.put("failed", failed);
            return root.toString();
        } catch (Exception e) {
            // "{}" reads back through parseForecast as all defaults.
            return "{}";
        }
    }

    public final void applyResponse(long now, String raw) {
        String[] parsed = NumberParser.splitResponseFields(2, NumberParser.parseFeedBody("ovation", raw));
        horizon = NumberParser.parseInteger(100, parsed[0]);
        overhead = NumberParser.parseInteger(100, parsed[1]);
        // The timestamp comes from the caller's time, not from the feed.
        probabilityAt = now;
    }
}
