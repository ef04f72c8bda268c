/*
 * Asks for a 1 to 5 star rating for the key given in the fragment arguments, and sends the answer
 * through the ReportSubmitter executor. onCreateDialog builds the whole view tree in code, then
 * asks the submitter whether an answer is already stored for the key. While that lookup runs, star
 * taps are held in pendingRating instead of being sent. Sending locks the dialog: cancelling is
 * turned off and every view is disabled. Callback objects built from ApiClient and CallbackAdapter
 * then report back through showAnswered, showThankYou or resetState. Cancelling the dialog sends
 * 0. Ratings 1 to 3 show a face before a deferred task runs; other values dismiss at once. A
 * submitted 4 or 5 starts a SessionKeyTask on dismiss.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import app.actions.ClickActionListener;
import app.alerts.task.BackgroundTask;
import app.dispatch.ApiClient;
import app.dispatch.DismissListener;

public class RatingDialogFragment extends DialogFragment {
    /**
     * Root view of the dialog; disableViews and enableViews walk it to lock or unlock every
     * control.
     */
    public LinearLayout container;
    public TextView faceView;
    /**
     * Read from the "key" argument and passed to every submitter task.
     */
    public String sessionKey;
    /**
     * -1 means nothing was chosen, 0 is sent on cancel and 1 to 5 are stars; the value is kept
     * across recreation.
     */
    public int rating = -1;
    /**
     * Set while a rating is being sent or after it was shown, and it makes submitRating ignore
     * further input.
     */
    public boolean choosing = false;
    /**
     * Set once by showThankYou so the thank-you step runs at most once.
     */
    public boolean submitted = false;
    /** The stored answer for this key is still being looked up (BackgroundTask 9 → ApiClient 9). */
    public boolean lookupPending = false;
    /** A star tapped during that lookup; it is sent once the lookup finds no earlier answer. */
    public int pendingRating = -1;
    /**
     * Set together with pendingRating when a star is tapped during the stored-answer lookup.
     */
    public boolean retryPending = false;

    /**
     * Disables the view and then every descendant, depth first.
     */
    public static void disableViews(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                disableViews(viewGroup.getChildAt(i));
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        this.sessionKey = requireArguments().getString("key");
        // After recreation, choosing and rating are restored, but submitted is not, and the lookup
        // below runs again.
        if (bundle != null) {
            this.choosing = bundle.getBoolean("choosing");
            this.rating = bundle.getInt("rating", -1);
        }
        Dialog dialog = new Dialog(requireContext());
        LinearLayout linearLayout = new LinearLayout(requireContext());
        this.container = linearLayout;
        // 1 selects vertical orientation and gravity 17 centers the content.
        linearLayout.setOrientation(1);
        this.container.setGravity(17);
        this.container.setPadding(dpToPx(20), dpToPx(26), dpToPx(20), dpToPx(12));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.rgb(8, 29, 44));
        gradientDrawable.setCornerRadius(dpToPx(26));
        gradientDrawable.setStroke(dpToPx(1), Color.rgb(77, 114, 139));
        this.container.setBackground(gradientDrawable);
        TextView textView = new TextView(requireContext());
        textView.setText(R.string.rate_title);
        textView.setTextSize(22.0f);
        textView.setTextColor(-1);
        textView.setGravity(17);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        this.container.addView(textView, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout linearLayout2 = new LinearLayout(requireContext());
        linearLayout2.setGravity(17);
        linearLayout2.setPadding(0, dpToPx(18), 0, dpToPx(12));
        // Builds five 48 dp star buttons, where star i hands i to its click listener.
        for (int i = 1; i <= 5; i++) {
            AppCompatImageButton appCompatImageButton = new AppCompatImageButton(requireContext(), null);
            appCompatImageButton.setImageResource(R.drawable.round_star_filled_24);
            appCompatImageButton.setColorFilter(Color.rgb(255, 205, 72));
            appCompatImageButton.setBackgroundColor(0);
            appCompatImageButton.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
            appCompatImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            appCompatImageButton.setContentDescription(getString(R.string.rate_star_desc, Integer.valueOf(i)));
            appCompatImageButton.setOnClickListener(new ClickActionListener(i, 3, this));
            linearLayout2.addView(appCompatImageButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        this.container.addView(linearLayout2);
        TextView textView2 = new TextView(requireContext());
        this.faceView = textView2;
        textView2.setText("☹");
        this.faceView.setTextSize(48.0f);
        this.faceView.setTextColor(Color.rgb(255, 205, 72));
        this.faceView.setGravity(17);
        // The face stays GONE (8) until showThankYou reveals it.
        this.faceView.setVisibility(8);
        this.container.addView(this.faceView);
        Button button = new Button(requireContext());
        button.setText(android.R.string.cancel);
        button.setTextColor(-1);
        button.setBackgroundColor(0);
        button.setMinHeight(dpToPx(48));
        button.setOnClickListener(new DismissListener(this, 9));
        this.container.addView(button, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(this.container);
        // A touch outside cancels the dialog, which leads to onCancel and a rating of 0.
        dialog.setCanceledOnTouchOutside(true);
        ReportSubmitter auroraClient = ReportSubmitter.instance;
        if (auroraClient != null) {
            // The flag is set before the task is queued, so a tap that arrives before the result
            // is held back.
            this.lookupPending = true;
            auroraClient.executor.execute(new BackgroundTask(9, auroraClient, this.sessionKey, new ApiClient(this, 9)));
        } else {
            // Without a submitter, no lookup starts and lookupPending stays false; a
            // DeferredRefreshTask runs on the main thread instead.
            new Handler(Looper.getMainLooper()).post(new DeferredRefreshTask(this, 0));
        }
        return dialog;
    }

    public final int dpToPx(int i) {
        // Converts dp to pixels by scaling with the display density and rounding, for example 20
        // dp at density 2.75 gives 55 px.
        return Math.round(getResources().getDisplayMetrics().density * i);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancel goes through the same guards as a star tap, so it is ignored once sending has
        // begun, and during the lookup it is held as rating 0.
        submitRating(0);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs only after a submitted rating of 4 or 5, and not while the activity is being
        // recreated, so rotating the screen does not start it.
        if (this.submitted && this.rating >= 4 && getActivity() != null && !getActivity().isChangingConfigurations()) {
            ReportSubmitter auroraClient = ReportSubmitter.instance;
            if (auroraClient != null) {
                String key = this.sessionKey;
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached.
                requireContext();
                auroraClient.executor.execute(new SessionKeyTask(auroraClient, key, 1));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("choosing", this.choosing);
        // -1 is saved when no star was chosen.
        bundle.putInt("rating", this.rating);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The width is the screen width less 32 dp, capped at 380 dp; for example, 1080 px at
            // density 3 gives min(984, 1140) = 984 px.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(32), dpToPx(380)), -2);
        }
    }

    /**
     * i is the rating and j the time in ms from which the one-second display is measured.
     */
    public final void showThankYou(final int i, final long j) {
        if (this.submitted) {
            return;
        }
        this.submitted = true;
        this.choosing = true;
        this.rating = i;
        setCancelable(false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
        disableViews(this.container);
        // Ratings 0, 4 and 5 dismiss immediately, and only 1 to 3 go on to show the face.
        if (i < 1 || i > 3) {
            dismiss();
            return;
        }
        for (int i2 = 0; i2 < this.container.getChildCount(); i2++) {
            this.container.getChildAt(i2).setVisibility(8);
        }
        this.faceView.setVisibility(0);
        this.faceView.announceForAccessibility(getString(R.string.rate_thanks));
        // The delay is 1000 ms minus the time elapsed since j, floored at 0; if j was 400 ms ago
        // it waits 600 ms, and if more than 1 s has passed it runs at once.
        this.faceView.postDelayed(new DeferredRefreshTask(this, 1), Math.max(0L, 1000 - (System.currentTimeMillis() - j)));
    }

    /** A stored answer was found: it is shown as if just given. */
    public final void showAnswered(int rating, long answeredAt) {
        showThankYou(rating, answeredAt);
    }

    /** Sending failed, or there is nothing to look up: the stars can be chosen again. */
    public final void resetState() {
        this.choosing = false;
        this.lookupPending = false;
        setCancelable(true);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(true);
        }
        if (this.container != null) {
            enableViews(this.container);
        }
    }

    /**
     * Enables the view and every descendant, the reverse of disableViews.
     */
    public static void enableViews(View view) {
        view.setEnabled(true);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                enableViews(viewGroup.getChildAt(i));
            }
        }
    }

    public final void submitRating(final int i) {
        // The call is ignored while sending, after a result was shown, or when the fragment is not
        // attached.
        if (this.choosing || this.submitted || !isAdded()) {
            return;
        }
        // During the lookup only the latest tap is kept; it replaces any earlier pendingRating.
        if (this.lookupPending) {
            this.pendingRating = i;
            this.retryPending = true;
            return;
        }
        // The dialog is locked before the task is queued, so a second tap or a cancel cannot start
        // another send.
        this.choosing = true;
        this.rating = i;
        setCancelable(false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
        disableViews(this.container);
        ReportSubmitter auroraClient = ReportSubmitter.instance;
        if (auroraClient != null) {
            String key = this.sessionKey;
            CallbackAdapter feedbackCallback = new CallbackAdapter(i, 0, this);
            // The current time in ms is sent along with the rating.
            long currentTimeMillis = System.currentTimeMillis();
            auroraClient.executor.execute(new FeedbackSubmitTask(auroraClient, key, i, currentTimeMillis, feedbackCallback));
        }
    }
}
