package com.welvabex.auroraalerts;

import aurora.Analytics;
import aurora.AnalyticsConfig;
import app.aurora.AppBackground;
import aurora.AppPrefs;
import aurora.AppUtils;
import app.aurora.LifecycleTracker;
import app.aurora.PrefChangeListener2;
import app.aurora.ReportSubmitter;
import app.aurora.ScheduleUtils;

import android.app.Application;
import android.content.res.Configuration;

import i4.d_2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import startup.InitSupplier;

import v0.a_2;

import app.dispatch.DispatchRunnable;

public class AuroraAlerts extends Application implements a_2 {
    public AuroraAlerts() {
        new d_2(this, new InitSupplier(5));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScheduleUtils.applyLocale(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(Analytics.getInstance(this));
        ScheduleUtils.applyLocale(this);
        // SharedPreferences holds its listeners weakly, so the static field keeps this listener
        // alive. The same applies to statusCache below.
        AppBackground.settings = new PrefChangeListener2(this, 0);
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
        AnalyticsConfig.statusCache = new PrefChangeListener2(this, 1);
        AppPrefs.getInstance(this).getPrefs()
                .registerOnSharedPreferenceChangeListener(AnalyticsConfig.statusCache);
    }
}
