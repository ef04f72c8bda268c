/*
 * Static helpers for the platform back API: one registers a callback with priority 1000000, the
 * other casts an object to OnBackInvokedCallback.
 */
package app.aurora;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {

    public static void registerCallback(OnBackInvokedDispatcher dispatcher, androidx.activity.r_2 callback) {
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static OnBackInvokedCallback toCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }
}
