/*
 * Application-wide activity callbacks that keep AppBackground's activity set in step with activity
 * creation and destruction, and apply the app background on creation and again on every resume.
 * For fragment-capable activities they also register a kind-0 CallbackDispatcher with recursive
 * set to true, so fragment views in child fragment managers get the same background handling.
 */
package app.aurora;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.welvabex.auroraalerts.AuroraAlerts;

public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final AuroraAlerts app;

    public LifecycleTracker(AuroraAlerts app) {
        this.app = app;
    }

    @Override public final void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // Added before applyTo and refreshBackground run for it.
        AppBackground.activities.add(activity);
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                .registerFragmentLifecycleCallbacks(new CallbackDispatcher(activity, 0), true);
        }
        AppBackground.applyTo(activity);
        AppBackground.refreshBackground(app);
    }

    @Override public final void onActivityStarted(@NonNull Activity activity) {}
    /**
     * Reapplied on every resume, not only at creation.
     */
    @Override public final void onActivityResumed(@NonNull Activity activity) { AppBackground.applyTo(activity); }
    @Override public final void onActivityPaused(@NonNull Activity activity) {}
    @Override public final void onActivityStopped(@NonNull Activity activity) {}
    @Override public final void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {}
    /**
     * Removal here is what keeps the set from holding destroyed activities.
     */
    @Override public final void onActivityDestroyed(@NonNull Activity activity) { AppBackground.activities.remove(activity); }
}
