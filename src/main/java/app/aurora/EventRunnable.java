package app.aurora;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dispatch.HttpClient;
import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.EnlilForecastActivity;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Carries out one analytics action, chosen by kind, against the tracker.
 */
public final class EventRunnable implements Runnable {
    public final int kind;
    public final AnalyticsManager tracker;

    public EventRunnable(AnalyticsManager analytics, int kind) {
        this.kind = kind;
        this.tracker = analytics;
    }

    @Override
    public final void run() {
        AnalyticsManager analytics = this.tracker;
        switch (this.kind) {
            case 0:
                // Works out screen and sub-screen of the resumed activity and records the change
                Activity activity = analytics.resumedActivity;
                if (activity != null) {
                    String detail = "other";
                    String screen = "other";
                    if (activity instanceof AuroraOvalMapActivity) {
                        detail = "map";
                        screen = detail;
                    } else if (activity instanceof EnlilForecastActivity) {
                        detail = "solar_wind_forecast";
                        screen = detail;
                    } else if (activity instanceof ProPaywallActivity) {
                        screen = "paywall";
                        detail = screen;
                    } else if (activity instanceof MainActivity) {
                        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.pager);
                        if (fragment == null || !fragment.isResumed() || !fragment.isVisible()) {
                            detail = "other";
                        } else {
                            if (fragment instanceof AuroraFragment) {
                                detail = "today";
                                screen = "forecast";
                            } else if (fragment instanceof KpForecastFragment) {
                                detail = "3_days";
                                screen = "forecast";
                            } else if (fragment instanceof ForecastChartsFragment) {
                                screen = "charts";
                                detail = screen;
                            } else {
                                detail = screen;
                            }
                            // The whats-new check overrides whichever pager fragment matched
                            // above.
                            if (AnalyticsManager.hasVisiblePaywall(fragment)) {
                                screen = "whats_new";
                                detail = screen;
                            }
                        }
                    }
                    // A visible screen reported by the fragment manager overrides everything
                    // above, the paywall included. Index 0 holds the screen and index 1 the
                    // detail.
                    if (activity instanceof FragmentActivity) {
                        String[] visibleScreen = AnalyticsManager.getVisibleScreen(((FragmentActivity) activity).getSupportFragmentManager());
                        if (visibleScreen != null) {
                            String[] strArr = visibleScreen;
                            screen = strArr[0];
                            detail = strArr[1];
                        }
                    }
                    PaywallTracking paywallTracking = null;
                    if (activity instanceof ProPaywallActivity) {
                        // Either extra can be null if the paywall was opened without it.
                        Intent intent = activity.getIntent();
                        paywallTracking = new PaywallTracking(intent.getStringExtra("paywall_source"), intent.getStringExtra("paywall_entry"));
                    }
                    // Elapsed time is compared with pendingUntil because it does not jump with
                    // wall-clock changes. Wall time goes into the record.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long currentTimeMillis = System.currentTimeMillis();
                    // A pending screen matches only before its deadline and only with the same
                    // screen name. Its title is read before it is cleared.
                    boolean matchesPending = elapsedRealtime <= analytics.pendingUntil && screen.equals(analytics.pendingScreen);
                    String pendingTitle = analytics.pendingTitle;
                    // The pending entry is dropped once it matches or expires. An unmatched entry
                    // that has not expired stays for a later change.
                    if (matchesPending || elapsedRealtime > analytics.pendingUntil) {
                        analytics.pendingScreen = null;
                        analytics.pendingTitle = null;
                    }
                    analytics.enqueue(new ScreenChangeTask(analytics, detail, matchesPending, screen, pendingTitle, currentTimeMillis, elapsedRealtime, paywallTracking));
                    return;
                }
                return;
            case 1:
                // The session ends only while no activity is started. The restart task is
                // removed so it cannot fire after the stop.
                if (analytics.activeActivities.isEmpty()) {
                    analytics.started = false;
                    analytics.handler.removeCallbacks(analytics.sessionRestartTask);
                    analytics.enqueue(new SessionTask2(analytics, analytics.lastPausedElapsed, analytics.lastPausedTime, 1));
                    return;
                }
                return;
            case 2:
                analytics.getClass();
                try {
                    // An initialization failure is logged and never rethrown to the caller of run.
                    analytics.init();
                    return;
                } catch (Exception e) {
                    Log.w("AuroraEvents", "initialization_failed");
                    return;
                }
            default:
                // installSent is reset in finally, whether trySend returns or throws. A failed
                // send is queued as a SendEventsTask.
                AtomicBoolean atomicBoolean = analytics.installSent;
                try {
                    if (!analytics.trySend(new HttpClient(2))) {
                        analytics.enqueue(new SendEventsTask(analytics, 0));
                        return;
                    }
                    return;
                } finally {
                    atomicBoolean.set(false);
                }
        }
    }
}
