/*
 * Builds an in-code rounded card for tips that starts hidden and tracks whether it is genuinely
 * visible. On attach it adds a pre-draw listener and, when an AnalyticsManager exists, registers a
 * BannerRunnable with it. detachTask holds the matching cleanup that runs on detach. Focus and
 * window-visibility changes either clear frameClock.next or request a redraw on the next frame.
 * onTap acts only when canShowBanner confirms the card is attached, shown, resumed, focused, not
 * hidden by a zero-alpha ancestor and not covered by a dialog. A "review" tip opens the store
 * listing with fallbacks, and any other tip starts an async action through the tracker.
 */
package app.aurora;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import androidx.appcompat.app.AppCompatActivity;

import app.constraints.TaskRunnable;

import com.welvabex.auroraalerts.R;

import java.util.List;

public final class ReviewBannerView extends LinearLayout {
    public static final int UNSET = 0;
    public final AppCompatActivity host;
    public final LifecycleOwner lifecycleOwner;
    public final ForecastViewModel tracker;
    public final String screenName;
    /**
     * Holds the cleanup to run on detach. onAttachedToWindow replaces it, and onDetachedFromWindow
     * resets it to DispatchTask(1) after running it.
     */
    public Runnable detachTask = new DispatchTask(1);
    public final ImpressionDrawListener preDrawListener = new ImpressionDrawListener(this);
    /**
     * The constructor sets its bits to Long.MIN_VALUE.
     */
    public final LongBitSet frameClock = new LongBitSet(0);
    public final Rect visibleRect = new Rect();
    public final Rect scratchRect = new Rect();

    /**
     * onTap does nothing while this is null.
     */
    public TagLogger pendingTip;

    public ReviewBannerView(AppCompatActivity host, LifecycleOwner owner,
                            ForecastViewModel tracker, String screenName) {
        super(host);
        frameClock.bits = Long.MIN_VALUE;
        this.host = host;
        this.lifecycleOwner = owner;
        this.tracker = tracker;
        this.screenName = screenName;

        setId(R.id.review_tip_card);
        // Each side gets 12dp of padding, converted to pixels through toPixels.
        setPadding(toPixels(12), toPixels(12), toPixels(12), toPixels(12));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.rgb(6, 31, 41));
        panel.setCornerRadius(toPixels(14));
        panel.setStroke(toPixels(1), Color.argb(150, 51, 242, 191));
        setBackground(panel);
        setVisibility(View.GONE);

        // The observer is added once, at construction, to the supplied owner's lifecycle.
        owner.getLifecycle().addObserver(new LifecycleCallback(this, UNSET));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        BannerRunnable tracker = new BannerRunnable(this, UNSET);
        AnalyticsManager manager = AnalyticsManager.instance;
        // With no AnalyticsManager instance, no listener is registered and detach runs
        // DispatchTask(0). Otherwise detach runs a TaskRunnable bound to the manager and this
        // exact listener.
        if (manager == null) {
            detachTask = new DispatchTask(0);
        } else {
            manager.listeners.add(tracker);
            detachTask = new TaskRunnable(7, manager, tracker);
        }
        // Requests a redraw on the next animation frame, so the pre-draw listener gets a pass.
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // ViewTreeObserver throws IllegalStateException when used after it is no longer alive,
        // hence the check.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        // The task is run and then replaced, so a later detach does not repeat the same
        // unregistration.
        detachTask.run();
        detachTask = new DispatchTask(1);
        frameClock.next = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (frameClock != null) {
            // Losing focus clears frameClock.next, and regaining it requests a new frame.
            if (!hasFocus) {
                frameClock.next = null;
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (frameClock != null) {
            if (visibility != View.VISIBLE) {
                frameClock.next = null;
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    public final void onTap() {
        TagLogger tip = pendingTip;
        // A tap counts only when a tip is pending, the banner passes canShowBanner, and some part
        // of it has non-zero height on screen.
        if (tip != null && canShowBanner() && getGlobalVisibleRect(visibleRect) && visibleRect.height() != 0) {
            ForecastViewModel tracker = this.tracker;
            tracker.cancelPendingRefresh();
            AnalyticsManager.trackBannerEvent(tip.getAnalyticsParams(), "tap", screenName);
            if ("review".equals(tip.tag)) {
                AppCompatActivity activity = this.host;
                try {
                    // The first attempt uses buildStoreIntent with false. On
                    // ActivityNotFoundException it retries with true, and if that also fails it
                    // shows a toast.
                    activity.startActivity(SettingsFragment.buildStoreIntent("com.example.app", false));
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(SettingsFragment.buildStoreIntent("com.example.app", true));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(activity, 2131952255, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            BannerRunnable action = new BannerRunnable(this, 1);
            ForecastState state = tracker.playerState;
            // The action starts only when the player is idle and listening and autoPlay is off.
            // Setting autoPlay first means repeated taps do not queue a second run. The
            // incremented dropCount is passed as the run's token.
            if (!state.loading && state.listening && !tracker.autoPlay) {
                tracker.autoPlay = true;
                int token = tracker.dropCount + 1;
                tracker.dropCount = token;
                tracker.cancelPendingRefresh();
                LocationStore.executor.execute(new DispatchRunnable(tracker, token, 2, action));
            }
        }
    }

    public final boolean canShowBanner() {
        // Each check can veto on its own: attached, shown, window visible, player listening,
        // lifecycle at least RESUMED, and the host window focused.
        if (!isAttachedToWindow() || !isShown() || getWindowVisibility() != View.VISIBLE || !tracker.playerState.listening
                || lifecycleOwner.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0
                || !host.hasWindowFocus()) {
            return false;
        }
        View current = this;
        // Walks up through every View ancestor. An alpha of 0 anywhere hides the card even though
        // isShown reports true.
        while (current != null) {
            if (current.getAlpha() <= 0.0F) {
                return false;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return !hasVisibleDialog(host.getSupportFragmentManager());
    }

    /**
     * Searches recursively through child fragment managers, skipping fragments that are not added.
     * Any showing DialogFragment dialog at any depth returns true.
     */
    public static boolean hasVisibleDialog(FragmentManager manager) {
        for (Fragment candidate : (List<Fragment>) manager.getFragments()) {
            if (candidate.isAdded()) {
                if (candidate instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) candidate).getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        return true;
                    }
                }
                if (hasVisibleDialog(candidate.getChildFragmentManager())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int toPixels(int dp) {
        // For example, at density 2.0, 12dp gives 24px, and at 2.625, 14dp gives 36.75, which
        // rounds to 37.
        return Math.round(getResources().getDisplayMetrics().density * (float) dp);
    }

    public final AppCompatTextView createLabel(int textRes, int sizeSp, int textColor) {
        AppCompatTextView text = new AppCompatTextView(getContext(), null);
        text.setText(textRes);
        // TextView.setTextSize with a single argument interprets the size in sp.
        text.setTextSize(sizeSp);
        text.setTextColor(textColor);
        return text;
    }
}
