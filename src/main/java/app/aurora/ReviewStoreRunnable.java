package app.aurora;

import android.os.SystemClock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import app.rating.RatingStateHolder;
import com.welvabex.auroraalerts.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Carries out one submitter action, chosen by kind.
 */
public final class ReviewStoreRunnable implements Runnable {
    public final int kind;
    public final ReportSubmitter store;

    public ReviewStoreRunnable(ReportSubmitter store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final void run() {
        RatingStateHolder ratingStateHolder;
        ReportSubmitter submitter = this.store;
        switch (this.kind) {
            case 0:
                submitter.sentAnalytics = false;
                submitter.session.start = -1L;
                return;
            case 1:
                submitter.getClass();
                boolean eligible = false;
                // Any exception during the check counts as not eligible. The result is posted so
                // that the callback runs on the main handler.
                try {
                    ratingStateHolder = submitter.reportStore;
                    if (ratingStateHolder != null && ratingStateHolder.isRatingEligible(System.currentTimeMillis(), submitter.installId)) {
                        eligible = true;
                    }
                } catch (Exception e) {
                }
                submitter.mainHandler.post(new DeferredCallback(submitter, eligible, 1));
                return;
            case 2:
                // The retry count goes down by one but never below zero.
                submitter.retryCount = Math.max(0, submitter.retryCount - 1);
                submitter.sendOnResume();
                return;
            case 3:
                if (submitter.startedActivities == 0) {
                    submitter.firstLaunch = true;
                    return;
                }
                return;
            case 4:
                submitter.getClass();
                // Failures are swallowed, so this runnable never throws to its executor.
                try {
                    submitter.retryPendingReports();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 5:
                try {
                    submitter.sendAnalyticsReceipts();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 6:
                // Opens the store listing, falling back to the web page
                Context context = submitter.application;
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed because the application context is
                // not an activity. The second attempt passes true. If both fail, nothing happens.
                Intent addFlags = SettingsFragment.buildStoreIntent(context.getPackageName(), false).addFlags(268435456);
                try {
                    context.startActivity(addFlags);
                    return;
                } catch (ActivityNotFoundException e) {
                    try {
                        context.startActivity(SettingsFragment.buildStoreIntent(context.getPackageName(), true).addFlags(268435456));
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        return;
                    }
                }
            case 7:
                submitter.getClass();
                try {
                    // If the store cannot be opened, reportStore is set to null and the
                    // eligibility and launch actions skip it.
                    File file = new File(submitter.application.getNoBackupFilesDir(), "local-system-review-v1.json");
                    submitter.reportStore = new RatingStateHolder(new StorageFile(new AtomicFile(file)));
                    return;
                } catch (Exception e) {
                    submitter.reportStore = null;
                    return;
                }
            case 8:
                submitter.sendOnResume();
                return;
            case 9:
                submitter.getClass();
                // A launch is recorded at most once per submitter. sentInitial is set only after
                // success, so a failed record is tried again. Locale.ROOT keeps the date digits
                // from being localized.
                if (!submitter.sentInitial && (ratingStateHolder = submitter.reportStore) != null) {
                    try {
                        ratingStateHolder.recordLaunch(submitter.installId, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
                        submitter.sentInitial = true;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case 10:
                submitter.sendOnResume();
                return;
            case 12: {
                // The pause timeout tick (dispatch/EventRecorder kind 5, a file left out of the
                // build): every 500 ms while resumed it adds the time the dashboard stays on
                // screen, at most 1 s a tick; after 10 s the review check (kind 1) runs once.
                MainActivity activity = submitter.currentActivity.get();
                long now = SystemClock.elapsedRealtime();
                boolean visible = submitter.sentAnalytics && submitter.canShowPrompt(activity) && activity.isDashboardShowing();
                if (visible && submitter.session.start >= 0) {
                    submitter.session.durationMillis += Math.min(1000L, Math.max(0L, now - submitter.session.start));
                }
                // -1 marks the session as not visible, so a hidden gap adds nothing.
                submitter.session.start = visible ? now : -1L;
                if (visible && submitter.session.durationMillis >= 10000L && !submitter.uploading
                        && !submitter.pendingLaunch && submitter.retryCount <= 0) {
                    // Set before the check is queued, so the next tick can't start a second one.
                    submitter.uploading = true;
                    submitter.executor.execute(new ReviewStoreRunnable(submitter, 1));
                }
                if (submitter.resumed) {
                    submitter.mainHandler.postDelayed(submitter.pauseTimeoutTask, 500L);
                }
                return;
            }
            default:
                submitter.sendOnResume();
                return;
        }
    }
}
