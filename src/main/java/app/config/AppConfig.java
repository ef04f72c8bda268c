package app.config;

import org.json.JSONObject;

/**
 * The update entry of the app config feed (app.json): the newest released version, read from
 * android.version.
 */
public final class AppConfig {
    public final String version;

    public AppConfig(String version) {
        this.version = version;
    }

    /** Null when the feed names no version. */
    public static AppConfig parse(String body) throws Exception {
        String version = new JSONObject(body).getJSONObject("android").optString("version", "").trim();
        return version.isEmpty() ? null : new AppConfig(version);
    }

    /**
     * Compares dotted versions part by part as numbers ("3.10" is newer than "3.9"); a missing
     * part counts as 0 and a non-numeric part as -1.
     */
    public static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? part(left[i]) : 0;
            int r = i < right.length ? part(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int part(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
