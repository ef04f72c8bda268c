/*
 * Builds a confirmation dialog in code for a named preset. It shows a title, a message naming the
 * preset from the arguments, and three buttons whose actions run through TaskRunnable. The boolean
 * argument apply picks the wording: true offers an apply button, while false offers a pro button
 * and adds an extra paragraph to the message. The content sits in a LimitedScrollView, and the
 * window is styled in onStart.
 */
package app.aurora;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.constraints.TaskRunnable;

public class PresetDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Each button gets its own TaskRunnable carrying the action string. Apply and pro share one
     * view id, while discard and cancel each have their own. Buttons fill the width and are spaced
     * 8 dp apart.
     */
    public final void addButton(LinearLayout root, int label, String action) {
        AppCompatButton b = AppUtils.createActionButton(requireContext(), new TaskRunnable(3, this, action));
        b.setId("apply".equals(action) || "pro".equals(action) ? 2131362478 : "discard".equals(action) ? 2131362480 : 2131362479);
        b.setText(label);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = AppUtils.dpToPx(requireContext(), 8);
        root.addView(b, p);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(1);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(1);
        int padding = AppUtils.dpToPx(requireContext(), 20);
        root.setPadding(padding, padding, padding, padding);
        root.setBackground(AppUtils.createCardBackground(requireContext()));
        String title = getString(2131952134);
        TextView t = new TextView(requireContext());
        t.setText(title);
        t.setTextColor(-1);
        t.setTextSize(22.0f);
        t.setTypeface(null, 1);
        root.addView(t);
        // requireArguments means the fragment must be created with arguments holding preset and
        // apply. A missing apply value reads as false, which selects the pro wording.
        String m = getString(2131952133, new Object[]{requireArguments().getString("preset")});
        boolean mode = requireArguments().getBoolean("apply");
        if (!mode) m = new StringBuilder(m).append("\n\n").append(getString(2131952148)).toString();
        TextView t2 = new TextView(requireContext());
        t2.setText(m);
        t2.setTextColor(-1);
        t2.setTextSize(16.0f);
        t2.setPadding(0, padding / 2, 0, padding);
        root.addView(t2);
        // Only the first button depends on mode; discard and cancel are always added after it, in
        // that order.
        this.addButton(root, mode ? 2131952121 : 2131951645, mode ? "apply" : "pro");
        this.addButton(root, 2131952132, "discard");
        this.addButton(root, 2131952128, "cancel");
        // The same card background is set on both the scroll view and the inner column.
        LimitedScrollView scrollView = new LimitedScrollView(requireContext(), 0);
        scrollView.setBackground(AppUtils.createCardBackground(requireContext()));
        scrollView.addView(root);
        dialog.setContentView(scrollView);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Styling is applied on every start, once the dialog built in onCreateDialog exists.
        AppUtils.styleDialogWindow(requireDialog());
    }
}
