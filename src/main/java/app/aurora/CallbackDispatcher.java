/*
 * One fragment lifecycle listener whose integer kind picks both the behavior and how target is
 * cast. Kind 0 treats target as a FragmentActivity and adjusts fragment view backgrounds. Kind 1
 * restarts an AnalyticsManager session timer on start, resume and pause. Kind 2 asks a
 * MainActivity to schedule startup, and kind 3 posts ReviewStoreRunnable tasks to a
 * ReportSubmitter's main handler. Any other kind ignores every callback, and kind and target type
 * must agree because each case casts target unchecked.
 */
package app.aurora;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.os.Bundle;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class CallbackDispatcher extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Fixed at construction; every callback switches on it.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        switch (kind) {
            case 1: ((AnalyticsManager) target).restartSessionTimer(); break;
            default: break;
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        switch (kind) {
            case 1: ((AnalyticsManager) target).restartSessionTimer(); break;
            case 3: ReportSubmitter submitter = (ReportSubmitter) target;
                    // Posted to the submitter's handler rather than run inline, so it executes
                    // after this callback returns; resume passes 11, view destruction passes 10.
                    submitter.mainHandler.post(new ReviewStoreRunnable(submitter, 11)); break;
            default: break;
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        switch (kind) {
            case 1: ((AnalyticsManager) target).restartSessionTimer(); break;
            default: break;
        }
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        switch (kind) {
            case 3: ReportSubmitter submitter = (ReportSubmitter) target;
                    submitter.mainHandler.post(new ReviewStoreRunnable(submitter, 10)); break;
            default: break;
        }
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
        switch (kind) {
            case 0:
                // Dialog fragments are left unchanged.
                if (!(fragment instanceof androidx.fragment.app.DialogFragment)) {
                    FragmentActivity activity = (FragmentActivity) target;
                    Drawable background = AppBackground.getBackgroundDrawable(activity);
                    // When the activity supplies a background or is the MainActivity, the view
                    // gets a fully transparent ColorDrawable(0) so the activity's background shows
                    // through; only when neither holds is the view's background set to null.
                    boolean isMain = activity instanceof MainActivity;
                    // Clear the fragment view's background unless the activity supplies one.
                    AppBackground.setViewBackground(view,
                            background == null && !isMain ? null : new ColorDrawable(0));
                }
                break;
            case 2: MainActivity mainActivity = (MainActivity) target;
                    // Only the fragment whose id is main_empty_view triggers startup; views of
                    // other fragments are ignored.
                    if (fragment.getId() == R.id.main_empty_view) mainActivity.scheduleStartup(); break;
            default: break;
        }
    }
}
