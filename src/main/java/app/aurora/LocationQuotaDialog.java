/*
 * Shows a modal card that states the free location limit, with one button that leads to the
 * paywall and one that only closes the card. showLocationQuota passes the limit in through
 * fragment arguments. onCreateDialog builds the whole view tree in code from those arguments, and
 * onStart styles the window. Both buttons run a DialogDismissAction on this fragment: kind 0 for
 * the paywall, kind 1 to dismiss.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.core.view.ViewCompat;

// Shown when the free location limit is reached.
public class LocationQuotaDialog extends DialogFragment {
    public static void showLocationQuota(FragmentActivity owner, int free_limit) {
        FragmentManager fm = owner.getSupportFragmentManager();
        // Nothing is shown when the activity is going away or the manager has saved its state,
        // because a commit then throws IllegalStateException. It is also skipped when a dialog
        // with this tag already exists. showNow commits synchronously, so a second call right
        // after the first finds the tag.
        if (owner.isFinishing() || owner.isDestroyed() || fm.isStateSaved() ||
                fm.findFragmentByTag("location-quota") != null) {
            return;
        }
        LocationQuotaDialog dialog = new LocationQuotaDialog();
        Bundle args = new Bundle();
        args.putInt("limit", free_limit);
        dialog.setArguments(args);
        dialog.showNow(fm, "location-quota");
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HeightLimitedLayout root = new HeightLimitedLayout(context, 1);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtils.dpToPx(context, 20);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(AppUtils.createCardBackground(context));

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        // Title
        TextView title = new TextView(context);
        title.setText(R.string.free_location_limit_title);
        title.setTextSize(22F);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(title, true);
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // Body
        TextView body = new TextView(context);
        // requireArguments throws if the fragment was built without arguments, so the dialog must
        // be created through showLocationQuota. A missing "limit" key reads as 0.
        int limit = requireArguments().getInt("limit");
        body.setText(getString(R.string.free_location_limit_body, limit));
        body.setTextSize(18F);
        body.setTextColor(Color.rgb(170, 186, 199));
        body.setPadding(0, pad, 0, pad);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));

        scroll.addView(content);
        // Only the scroll view carries weight, so it is the child that grows or shrinks with the
        // available height while the buttons keep their size.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1F));

        // Primary: opens the paywall
        Button getPro = AppUtils.createActionButton(context, new DialogDismissAction(this, 0));
        getPro.setText(R.string.free_location_limit_get_pro);
        root.addView(getPro, new LinearLayout.LayoutParams(-1, -2));

        // Secondary: just dismisses
        AppCompatButton later = AppUtils.createActionButton(context, new DialogDismissAction(this, 1));
        later.setText(R.string.free_location_limit_manage);
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(-1, -2);
        laterParams.topMargin = AppUtils.dpToPx(context, 8);
        root.addView(later, laterParams);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Window styling runs on every start, after the dialog exists, so it is applied again whenever
     * the fragment becomes visible.
     */
    @Override
    public final void onStart() {
        super.onStart();
        AppUtils.styleDialogWindow(requireDialog());
    }
}
