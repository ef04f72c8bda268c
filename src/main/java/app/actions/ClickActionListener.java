/*
 * Routes one view click to one of several screens, with action choosing the behaviour and value
 * acting as its argument. The target is cast to whatever type that action expects, so all three
 * constructor arguments must agree; a mismatched target fails with ClassCastException only when
 * the click happens. The actions cover the about dialog, oval playback speed, rating submission,
 * paywall restore or legal links, the rating-prompt follow-up and toggling a section. Any action
 * number outside one to six takes the paywall path through a holder's delegate.
 */
package app.actions;

import app.dispatch.DispatchRunnable;

import app.aurora.AnalyticsParams;
import app.aurora.RatingDialogFragment;
import app.aurora.SettingsFragment;
import app.aurora.AnalyticsManager;
import app.aurora.AppPrefs;
import app.aurora.InfoDialogFragment;
import app.aurora.FeedbackDialogFragment;
import app.aurora.RatingDialogFragment2;
import app.aurora.SettingsFragment2;

import android.content.ActivityNotFoundException;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

import app.prefs.MultiRoleHolder;

public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final int value;
    public final Object target;

    /**
     * The first argument becomes value and the second becomes action, the reverse of the field
     * order; for example, new ClickActionListener(3, 2, activity) sets the playback speed to 3.
     */
    public ClickActionListener(int i, int i2, Object obj) {
        this.action = i2;
        this.target = obj;
        this.value = i;
    }

    @Override
    public final void onClick(View view) {
        // The privacy page is the default link; case 4 and the default branch switch it to the
        // terms page only when value is 1.
        String str = "https://app-vendor.example/privacy-policy/";
        int visibility = 0;
        int value = this.value;
        Object obj = this.target;
        switch (this.action) {
            case 1:
                SettingsFragment2 settingsFragment2 = (SettingsFragment2) obj;
                // A value of 1 shows the contact-developer text, and any other value shows the
                // about text, both under the same title.
                InfoDialogFragment.show(settingsFragment2.getParentFragmentManager(), settingsFragment2.getString(R.string.title_about), settingsFragment2.getString(value == 1 ? R.string.description_contact_dev : R.string.description_about), false);
                return;
            case 2:
                AuroraOvalMapActivity auroraOvalMapActivity = (AuroraOvalMapActivity) obj;
                auroraOvalMapActivity.playbackSpeed = value;
                // getInstance is called before getPrefs so the shared preferences exist; the new
                // speed is then saved under oval_playback_speed.
                AppPrefs.getInstance(auroraOvalMapActivity);
                AppPrefs.getPrefs().edit().putInt("oval_playback_speed", value).apply();
                auroraOvalMapActivity.updateSpeedButtons();
                if (auroraOvalMapActivity.playing) {
                    Handler handler = auroraOvalMapActivity.playbackHandler;
                    DispatchRunnable dispatchRunnable = auroraOvalMapActivity.playbackTick;
                    // Removing the queued tick before posting again keeps a single tick pending,
                    // so the new rate applies at once. The delay is 1000 ms divided by speed, so
                    // speed 4 gives 250 ms and speed 0 would throw ArithmeticException. When
                    // playback is stopped, only the buttons and the preference change.
                    handler.removeCallbacks(dispatchRunnable);
                    handler.postDelayed(dispatchRunnable, 1000 / auroraOvalMapActivity.playbackSpeed);
                    return;
                }
                return;
            case 3:
                ((RatingDialogFragment) obj).submitRating(value);
                return;
            case 4:
                int defaultValue = ProPaywallActivity.DEFAULT_VALUE;
                ProPaywallActivity proPaywallActivity = (ProPaywallActivity) obj;
                // A value of 0 restores purchases. A non-null result is logged and stored as the
                // view model key, while null leaves the key as it was.
                if (value == 0) {
                    String restored = proPaywallActivity.purchase.restorePurchases();
                    if (restored != null) {
                        AnalyticsManager.trackTap("restore_purchases", null);
                    }
                    if (restored != null) {
                        proPaywallActivity.viewModel.key = restored;
                        return;
                    }
                    return;
                }
                // Any non-zero value opens a link: 1 opens the terms page and every other value
                // opens the privacy page.
                if (value == 1) {
                    str = "https://app-vendor.example/terms/";
                }
                proPaywallActivity.openUrl(str);
                return;
            case 5:
                RatingDialogFragment2 ratingDialogFragment2 = (RatingDialogFragment2) obj;
                // Acts only on the first tap, and only while the dialog is attached and its
                // manager can still commit. Setting dismissOnTouch first turns every later tap
                // into a no-op.
                if (!ratingDialogFragment2.dismissOnTouch && ratingDialogFragment2.isAdded() && !ratingDialogFragment2.getParentFragmentManager().isStateSaved()) {
                    ratingDialogFragment2.dismissOnTouch = true;
                    LinkedHashMap params = AnalyticsParams.singletonMap(value, "rating");
                    params.put("source", "settings");
                    AnalyticsManager.trackTapEvent("rating_prompt", "select_rating", params, System.currentTimeMillis());
                    // The manager is read before dismiss so that it can still be used to show the
                    // follow-up dialog.
                    FragmentManager parentFragmentManager = ratingDialogFragment2.getParentFragmentManager();
                    ratingDialogFragment2.dismiss();
                    // Ratings up to 3 open the problem report unless a fragment with that tag
                    // already exists, and 4 or more go to the store; for example, 3 gives feedback
                    // and 4 gives the store.
                    if (value <= 3) {
                        if (!parentFragmentManager.isStateSaved() && parentFragmentManager.findFragmentByTag("problem-report") == null) {
                            new FeedbackDialogFragment().show(parentFragmentManager, "problem-report");
                            return;
                        }
                        return;
                    }
                    // Tries the store intent built with false first, then the one built with true,
                    // and shows a short error toast if neither can be started.
                    try {
                        ratingDialogFragment2.startActivity(SettingsFragment.buildStoreIntent(ratingDialogFragment2.requireContext().getPackageName(), false));
                        return;
                    } catch (ActivityNotFoundException unused) {
                        try {
                            ratingDialogFragment2.startActivity(SettingsFragment.buildStoreIntent(ratingDialogFragment2.requireContext().getPackageName(), true));
                            return;
                        } catch (ActivityNotFoundException unused2) {
                            Toast.makeText(ratingDialogFragment2.requireContext(), R.string.rating_error, 0).show();
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 6:
                ExecutorService executorService = SettingsFragment.executor;
                View findViewById = ((SettingsFragment) obj).getView().findViewById(value);
                // Visible (0) becomes gone (8), and any other state, including invisible, becomes
                // visible.
                if (findViewById.getVisibility() == 0) {
                    visibility = 8;
                }
                findViewById.setVisibility(visibility);
                return;
            default:
                // Repeats the case 4 paywall logic, but reaches the activity through the holder's
                // delegate.
                MultiRoleHolder multiRoleHolder = (MultiRoleHolder) obj;
                int unusedDefault = ProPaywallActivity.DEFAULT_VALUE;
                ProPaywallActivity proPaywallActivity2 = (ProPaywallActivity) multiRoleHolder.delegate;
                if (value == 0) {
                    String restored2 = proPaywallActivity2.purchase.restorePurchases();
                    if (restored2 != null) {
                        AnalyticsManager.trackTap("restore_purchases", null);
                    }
                    if (restored2 != null) {
                        proPaywallActivity2.viewModel.key = restored2;
                        return;
                    }
                    return;
                }
                if (value == 1) {
                    str = "https://app-vendor.example/terms/";
                }
                proPaywallActivity2.openUrl(str);
                return;
        }
    }
}
