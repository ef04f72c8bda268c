package com.welvabex.auroraalerts;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the app's host that Robolectric leaves out: what Android and Google Play services do
 * for the app's process. Used by the start command (StartApp) and by the tests that need it.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * As Android does when the process starts: creates the content providers of the manifest
     * (Firebase's init provider sets up the default FirebaseApp from the google-services values).
     * Robolectric creates a provider only when it is first asked for. Firebase instances left by
     * an earlier run in this JVM are dropped first: a new process has none.
     */
    public static void startProcess(Application app) throws Exception {
        endProcess();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /**
     * As Google Play services does when FirebaseMessaging asks it for the app's registration token:
     * the token ends up in the library's own token store (the default app's entry for the
     * project's sender id and the app's version code), where getToken() finds it.
     */
    public static void giveToken(Application app, String token) throws Exception {
        Class<?> store = Class.forName("com.google.firebase.messaging.Store");
        Constructor<?> open = store.getDeclaredConstructor(Context.class);
        open.setAccessible(true);
        Method save = store.getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        save.invoke(open.newInstance(app), "", app.getString(R.string.gcm_defaultSenderId), token, version);
    }

    /** Drops this run's Firebase instances, so that a later run starts as a new process. */
    public static void endProcess() {
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "store", null);
    }
}
