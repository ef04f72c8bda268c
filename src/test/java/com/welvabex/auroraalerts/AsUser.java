package com.welvabex.auroraalerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** Runs the app as a user does: the stand-in server, the launcher's start chain, taps and waiting. */
public final class AsUser {
    private AsUser() {
    }

    /** Starts the stand-in server with the sample data and points the app's HTTP layer at it. */
    public static StandInServer standIn() throws Exception {
        StandInServer server = new StandInServer(Path.of("stubs/server/data"), 0);
        System.setProperty("aurora.standin", server.baseUrl());
        return server;
    }

    public static void stop(StandInServer server) {
        System.clearProperty("aurora.standin");
        server.stop();
    }

    /** Launches the launcher activity, follows the splash to MainActivity and gives its window focus. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the activity's window as the window manager does (Robolectric leaves its visibility GONE). */
    static void show(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view and lets the main thread run what the tap posted. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (background fetches answer meanwhile), for at most 10 s. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
