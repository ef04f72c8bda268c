package com.welvabex.auroraalerts;

import app.aurora.AnalyticsManager;
import app.aurora.AppBackground;
import app.aurora.AppPrefs;
import app.aurora.AppSettings;
import app.aurora.AppUtils;
import app.aurora.AuroraWidgetHelper;
import app.aurora.LifecycleTracker;
import app.aurora.ReportSubmitter;
import app.aurora.ScheduleUtils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.dispatch.DispatchRunnable;

import java.util.ArrayList;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;

public class AuroraAlerts extends Application implements androidx.work.Configuration.Provider {
    // WorkManager starts on demand with this configuration (AppEventsWorker, widget refresh).
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScheduleUtils.applyLocale(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(AnalyticsManager.getInstance(this));
        ScheduleUtils.applyLocale(this);
        // SharedPreferences holds its listeners weakly, so the static field keeps this listener
        // alive. The same applies to statusCache below.
        AppBackground.settings = new AppSettings(this, 0);
        this.getSharedPreferences("FCMSharedPref", 0)
                .registerOnSharedPreferenceChangeListener(AppBackground.settings);
        this.registerActivityLifecycleCallbacks(new LifecycleTracker(this));
        AppBackground.refreshBackground(this);

        // Only one ReportSubmitter is created per process.
        if (ReportSubmitter.instance == null) {
            ReportSubmitter.instance = new ReportSubmitter(this);
        }

        // The dirty flag, checked under the class lock, makes this background task start at most
        // once per process.
        synchronized (ScheduleUtils.class) {
            if (!ScheduleUtils.dirty) {
                ScheduleUtils.dirty = true;
                Executor ex = Executors.newSingleThreadExecutor();
                ex.execute(new DispatchRunnable(ex, 14));
            }
        }

        // Read once at startup. Later changes reach the app through the listener registered below.
        AppUtils.preferApiHost = AppPrefs.getInstance(this)
                .getPrefs().getBoolean("prefer_mirror_sources", false);
        MyFirebaseMessagingService.initialize(this);
        AuroraWidgetHelper.statusCache = new AppSettings(this, 1);
        AppPrefs.getInstance(this).getPrefs()
                .registerOnSharedPreferenceChangeListener(AuroraWidgetHelper.statusCache);
    }

    private Billing billing;

    /** The application of the activity, as the old alerts screen reaches it. */
    public static AuroraAlerts get(Activity activity) {
        return (AuroraAlerts) activity.getApplication();
    }

    /** The one Checkout billing of the old alerts screen, made on first use. */
    public Billing getBilling() {
        if (billing == null) {
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                // The app holds no licence key; Checkout only needs a non-empty value here, since
                // the verifier below is the one that would read a key.
                @Override
                public String getPublicKey() {
                    return "none";
                }

                // No purchase can be verified without a key: every one is refused.
                @Override
                public PurchaseVerifier getPurchaseVerifier() {
                    return (purchases, listener) -> listener.onSuccess(new ArrayList<Purchase>());
                }
            });
        }
        return billing;
    }
}
