/*
 * Shows a one-off message dialog whose title, message and scrollbar choice travel in the fragment
 * arguments, so they survive recreation. show() adds it under the tag "forecast-info", and
 * onCreateDialog builds the view tree in code from those arguments. An optional "deadline"
 * argument, an elapsedRealtime timestamp that show() does not set, removes the OK button. onStart
 * then posts dismissTask on the main-thread handler for that time, and onStop removes it again.
 */
package app.aurora;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.R;

import androidx.core.view.ViewCompat;

/// Info dialog with a title, scrollable message, optional auto-dismiss deadline and an OK button.
public class InfoDialogFragment extends DialogFragment {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CallbackRunnable dismissTask = new CallbackRunnable(
        this, 1
    );

    public static void show(FragmentManager fm, String title, String message, boolean noScrollbars) {
        // Adding the fragment after state is saved would throw IllegalStateException, so that case
        // is skipped rather than deferred.
        if(fm.isStateSaved() || fm.findFragmentByTag("forecast-info") != null) {
            // Show at most one instance of this dialog.
            return;
        }
        InfoDialogFragment dialog = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putBoolean("hide_scrollbars", noScrollbars);
        dialog.setArguments(args);
        dialog.show(fm, "forecast-info");
    }

    @Override
    public Dialog onCreateDialog(Bundle ignored) {
        Context context = requireContext();

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int dp20 = AppUtils.dpToPx(context, 20);
        HeightLimitedLayout root = new HeightLimitedLayout(context, 0);
        root.setId(R.id.info_dialog_root);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp20, dp20, dp20, dp20);
        root.setBackground(AppUtils.createCardBackground(context));

        // Bundle.EMPTY lets each lookup below fall back to its default when no arguments were set.
        Bundle args = (getArguments() == null) ? Bundle.EMPTY : getArguments();

        TextView title = new TextView(context);
        title.setId(R.id.info_dialog_title);
        title.setText(args.getCharSequence("title", getString(R.string.title_dialog_error)));
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.START);
        ViewCompat.setAccessibilityHeading(title, true);
        root.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        ScrollView scroll = new ScrollView(context);
        scroll.setId(R.id.info_dialog_scroll);
        if(args.getBoolean("hide_scrollbars", false)) {
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);
        }
        scroll.setFillViewport(false);

        TextView message = new TextView(context);
        message.setId(R.id.info_dialog_message);
        message.setText(args.getCharSequence("message", getString(R.string.invalid_url_message)));
        message.setTextSize(18);
        message.setTextColor(Color.rgb(0xaa, 0xba, 0xc7));
        message.setGravity(Gravity.START);
        message.setLineSpacing(AppUtils.dpToPx(context, 2), 1f);
        // Makes links inside the message text clickable.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setLinkTextColor(Color.rgb(0x48, 0xc5, 0xff));
        scroll.addView(message, new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Weight 1 makes the scroll view the child that grows or shrinks with the root's height,
        // so a long message scrolls while the title and OK button keep their size.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1
        );
        scrollLp.topMargin = AppUtils.dpToPx(context, 8);
        root.addView(scroll, scrollLp);

        if(!args.containsKey("deadline")) {
            // The OK button is added only when no deadline is set; a dialog with a deadline relies
            // on dismissTask instead.
            View ok = AppUtils.createActionButton(context, new CallbackRunnable(this, 0));
            ok.setId(R.id.info_dialog_ok);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.topMargin = AppUtils.dpToPx(context, 24);
            root.addView(ok, lp);
        }

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppUtils.styleDialogWindow(getDialog());

        if(getArguments() != null && getArguments().containsKey("deadline")) {
            // The delay is recomputed on each start from the absolute deadline, so a restart
            // resumes the countdown.
            long delay = getArguments().getLong("deadline") - SystemClock.elapsedRealtime();
            // Example: a deadline 2500 ms away waits 2500 ms. One already past, or more than 4000
            // ms away, posts with no delay.
            handler.postDelayed(dismissTask, (delay <= 0 || delay > 4000) ? 0 : delay);
        }
    }

    @Override
    public final void onStop() {
        // Keeps a pending dismissTask from running while the fragment is stopped.
        handler.removeCallbacks(dismissTask);
        super.onStop();
    }
}
