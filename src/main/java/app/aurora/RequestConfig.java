/*
 * Holds one request's key, name, attribute map and updater callback, plus state flags, retry count
 * and timestamp that other code sets.
 */
package app.aurora;

import android.content.Context;

import java.util.HashMap;

public final class RequestConfig {
    public final ForecastDialogUpdater callback;
    public final HashMap attributes;
    public final String key;
    public final Context appContext;

    public boolean sent;
    public String name;
    public HashMap extras, parameters;
    public String token;
    public boolean active, enabled, debug;
    public long lastUpdated;
    public int retryCount;
    public ToggleListener listener;

    public RequestConfig(Context context, String name, String key, HashMap attributes, ForecastDialogUpdater callback) {
        // Only the application context is kept, so the config never holds an activity.
        appContext = context.getApplicationContext();
        this.name = name;
        this.key = key;
        // Copied, so later changes to the caller's map do not reach this config; a null map
        // throws.
        this.attributes = new HashMap<>(attributes);
        this.callback = callback;
    }
}
