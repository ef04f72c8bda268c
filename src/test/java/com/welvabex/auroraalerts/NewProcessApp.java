package com.welvabex.auroraalerts;

import app.aurora.AnalyticsManager;
import app.aurora.AppPrefs;
import app.aurora.BannerGroupStore;
import app.aurora.BillingManager;
import app.aurora.ReportSubmitter;
import app.aurora.ScheduleUtils;

/**
 * The app as a new process starts it. Robolectric keeps static fields between tests in one JVM, so
 * the singletons an earlier test's Application made are cleared here, before the app's own onCreate
 * runs. Use with {@code @Config(application = NewProcessApp.class)}.
 */
public class NewProcessApp extends AuroraAlerts {
    public NewProcessApp() {
        AppPrefs.instance = null;
        AppPrefs.appContext = null;
        ReportSubmitter.instance = null;
        BillingManager.instance = null;
        AnalyticsManager.instance = null;
        MainActivity.instance = null;
        BannerGroupStore.instance = null;
        ScheduleUtils.state = 1;
    }
}
