/*
 * Shows a dialog with a title, a scrolling body and two buttons, and reports the outcome to the
 * parent fragment manager as a fragment result. show() stores start and end in the arguments.
 * dismissWithResult copies them into a bundle with a "keep" flag and sends it under
 * "short-notification-window-result". bindPromoView sets up an entry view that is visible only for
 * short events.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dispatch.DismissListener;

public class ShortNotificationDialog extends DialogFragment {
    /**
     * Set when a result is sent and never cleared here, so a second press, or a cancel after a
     * press, sends nothing.
     */
    public boolean dismissing;

    /**
     * Returns false only when the manager has saved its state and nothing was shown. True means a
     * dialog with this tag already existed or one was just scheduled; show() commits
     * asynchronously.
     */
    public static boolean show(FragmentManager fm, int start, int end) {
        if (fm.isStateSaved()) return false;
        if (fm.findFragmentByTag("short-notification-window") != null) return true;
        ShortNotificationDialog dialog = new ShortNotificationDialog();
        Bundle args = new Bundle();
        args.putInt("start", start);
        args.putInt("end", end);
        dialog.setArguments(args);
        dialog.show(fm, "short-notification-window");
        return true;
    }

    public static void bindPromoView(View promoView, TimeRange4 event, FragmentManager fm) {
        // Visible only when an event is present and isShort() holds; the description and click
        // listener are set either way.
        promoView.setVisibility(event != null && event.isShort() ? View.VISIBLE : View.GONE);
        promoView.setContentDescription(promoView.getContext().getString(R.string.short_notification_title));
        promoView.setOnClickListener(new DismissListener(fm, 10));
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HeightLimitedLayout root = new HeightLimitedLayout(context, 3);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppUtils.createCardBackground(context));
        int pad = AppUtils.dpToPx(context, 20);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(R.string.short_notification_title);
        title.setTextColor(Color.rgb(255, 209, 102));
        title.setTextSize(21F);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);

        TextView body = new TextView(context);
        body.setText(R.string.short_notification_body);
        body.setTextColor(Color.rgb(170, 186, 199));
        body.setTextSize(16F);
        body.setPadding(0, AppUtils.dpToPx(context, 12), 0, 0);
        body.setLineSpacing(AppUtils.dpToPx(context, 2), 1f);
        content.addView(body);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view only the space left after the buttons, so
        // long text scrolls instead of pushing the buttons off the card.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        AppCompatButton dismissBtn = AppUtils.createActionButton(context, new FlagRunnable(this, 0));
        dismissBtn.setText(R.string.short_notification_dismiss);
        dismissBtn.setId(R.id.short_dismiss);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = AppUtils.dpToPx(context, 20);
        root.addView(dismissBtn, btnParams);

        AppCompatButton keepBtn = AppUtils.createActionButton(context, new FlagRunnable(this, 1));
        keepBtn.setText(R.string.short_notification_keep);
        keepBtn.setTextColor(Color.rgb(255, 209, 102));
        keepBtn.setId(R.id.short_keep);
        LinearLayout.LayoutParams keepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keepParams.topMargin = AppUtils.dpToPx(context, 8);
        root.addView(keepBtn, keepParams);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Returns early when the fragment is not added or state is saved, and then sends no result.
     * Otherwise the result copies the original arguments, so the receiver gets start and end as
     * passed to show() plus, for example, keep=true.
     */
    public final void dismissWithResult(boolean keep) {
        if (dismissing || !isAdded() || getParentFragmentManager().isStateSaved()) return;
        dismissing = true;
        Bundle result = new Bundle(requireArguments());
        result.putBoolean("keep", keep);
        // Taken before dismiss() so the result goes to the same manager the fragment is being
        // removed from.
        FragmentManager fm = getParentFragmentManager();
        dismiss();
        fm.setFragmentResult("short-notification-window-result", result);
    }

    /**
     * A back press or a touch outside cancels the dialog, and that counts as not keeping.
     */
    @Override
    public final void onCancel(DialogInterface dlg) {
        dismissWithResult(false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppUtils.styleDialogWindow(requireDialog());
    }
}
