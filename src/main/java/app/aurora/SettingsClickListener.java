/*
 * Handles clicks on settings controls. Each instance carries a fixed action code that picks one
 * branch of the switch. Depending on the code, a branch opens a fragment or dialog, launches an
 * activity or the image picker, edits the background preference, counts taps toward a hidden
 * diagnostics dialog, or starts a purchase-restore task whose state lives on the fragment. Codes 7
 * and 8 both open the city dialog, and any code outside 0–11 opens the feedback dialog.
 */
package app.aurora;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.billing.LocationDeps;
import app.constraints.TaskRunnable;
import app.dispatch.ApiClient;
import app.rating.RatingStateHolder;

import java.io.IOException;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final int action;

    public SettingsClickListener(SettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SettingsFragment fragment = this.fragment;
        switch (action) {
            case 0:
                // The tag lookup means repeated taps never add a second what's-new fragment.
                if (fragment.getChildFragmentManager().findFragmentByTag("whats-new") == null) {
                    AnalyticsManager.trackTapEvent("settings", "open_whats_new", AnalyticsParams.singletonMap("settings", "source"), System.currentTimeMillis());
                    FragmentManager fragmentManager = fragment.getChildFragmentManager();
                    // Pushing the transaction onto the back stack lets the back action remove the
                    // fragment again.
                    fragmentManager.beginTransaction()
                            .add(2131362604, new InfoFragment(), "whats-new")
                            .addToBackStack("whats-new")
                            .commit();
                    return;
                }
                return;
            case 1:
                fragment.startActivity(PaywallTracking.intentFor(fragment.requireContext(), "settings", "subscription"));
                return;
            case 2:
                fragment.resultLauncher.launch("image/*");
                return;
            case 3:
                Context context = fragment.requireContext();
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                // This is 20dp converted to pixels. It is also the unit for the preview height,
                // which is three times this value.
                int padding = Math.round(20 * fragment.getResources().getDisplayMetrics().density);
                layout.setPadding(padding, padding, padding, padding);
                TextView preview = new TextView(context);
                preview.setGravity(Gravity.CENTER);
                layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));
                // This RGB array is shared mutable state. The three slider listeners write into
                // it, and the preview runnable and the positive-button listener read the same
                // array. It starts from the current background colour.
                int[] color = new int[3];
                int backgroundColor = AppBackground.backgroundColor(context);
                color[0] = Color.red(backgroundColor);
                color[1] = Color.green(backgroundColor);
                color[2] = Color.blue(backgroundColor);
                TaskRunnable updataPreview = new TaskRunnable(24, color, preview);
                for (int i = 0; i < 3; i++) {
                    // The array index i ties each label to color[i], so the order of these IDs
                    // must match red, green, blue.
                    int labelId = new int[]{2131951673, 2131951669, 2131951664}[i];
                    TextView label = new TextView(context);
                    label.setText(labelId);
                    layout.addView(label);
                    SeekBar slider = new SeekBar(context);
                    slider.setContentDescription(fragment.getString(labelId));
                    // A maximum of 255 matches the channel range returned by Color.red, green and
                    // blue.
                    slider.setMax(255);
                    slider.setProgress(color[i]);
                    layout.addView(slider);
                    slider.setOnSeekBarChangeListener(new SeekBarBinding(color, i, updataPreview));
                }
                // Running the updater once shows the starting colour before any slider moves.
                updataPreview.run();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(2131951665);
                builder.setView(layout);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Because the positive listener shares the same array, it sees the final slider
                // values. Cancel simply closes the dialog without touching them.
                builder.setPositiveButton(2131951663, new ColorChoiceListener(fragment, context, color));
                builder.create().show();
                return;
            case 4:
                // Resets the preference to "default", then refreshes the label that shows the
                // current choice.
                AppBackground.prefs(fragment.requireContext()).edit().putString("app_background", "default").apply();
                fragment.updateBackgroundLabel();
                return;
            case 5:
                UpdateDialogFragment.openAppSettings(fragment);
                return;
            case 6:
                // elapsedRealtime is monotonic, so changes to the wall clock do not disturb the
                // tap timing.
                long currentTime = SystemClock.elapsedRealtime();
                // A gap of more than 2000 ms restarts the count. The diagnostics dialog needs
                // seven taps, each within 2 s of the previous one; for example, taps at 0, 1.5 s,
                // 3 s and so on all count.
                if (currentTime - fragment.lastUpdateTime > 2000) {
                    fragment.retryCount = 0;
                }
                fragment.lastUpdateTime = currentTime;
                fragment.retryCount++;
                if (fragment.retryCount == 7) {
                    // Resetting the count means the next tap begins a new sequence.
                    fragment.retryCount = 0;
                    FragmentManager childFragmentManager = fragment.getParentFragmentManager();
                    // Showing a dialog commits a fragment transaction, which throws once the
                    // manager's state is saved, so the dialog is skipped in that case.
                    if (!childFragmentManager.isStateSaved() && childFragmentManager.findFragmentByTag("purchase-diagnostics") == null) {
                        new MessageDialogFragment().show(childFragmentManager, "purchase-diagnostics");
                    }
                    return;
                }
                return;
            case 7:
                fragment.showCityDialog();
                return;
            case 8:
                fragment.showCityDialog();
                return;
            case 9:
                AnalyticsManager.trackTapEvent("settings", "rate_app", AnalyticsParams.singletonMap("settings", "source"), System.currentTimeMillis());
                FragmentManager ratingFragmentManager = fragment.getParentFragmentManager();
                if (!ratingFragmentManager.isStateSaved() && ratingFragmentManager.findFragmentByTag("review-rating") == null) {
                    new RatingDialogFragment2().show(ratingFragmentManager, "review-rating");
                }
                return;
            case 10:
                // A non-null pendingTask means a restore is already running, so further taps do
                // nothing until it is cleared.
                if (fragment.pendingTask == null) {
                    AnalyticsManager.trackTap("restore_purchases", null);
                    Context appContext = fragment.requireContext().getApplicationContext();
                    try {
                        RatingStateHolder stateHolder = new RatingStateHolder(fragment, appContext);
                        LocationDeps task = new LocationDeps();
                        task.observer = new ApiClient(task, 13);
                        task.billingManager = BillingManager.getInstance(appContext);
                        task.callback = stateHolder;
                        // The task is stored before it is observed or started, so the catch block
                        // below can find and cancel it.
                        fragment.pendingTask = task;
                        fragment.setClearButtonState(true);
                        task = fragment.pendingTask;
                        ((BillingManager) task.billingManager).stateVersionLiveData.observeForever((ApiClient) task.observer);
                        task.operation = ((BillingManager) task.billingManager).restorePurchases();
                        // A null operation is treated as billing being busy. The task is cancelled
                        // and, if a callback was set, an error dialog describes an IOException.
                        if (task.operation == null) {
                            RatingStateHolder t = (RatingStateHolder) task.callback;
                            task.cancel();
                            if (t != null) {
                                IOException e = new IOException("Billing is busy");
                                t.showErrorDialog(NumberParser.describeError(t.context, e));
                            }
                        } else {
                            task.start();
                        }
                    } catch (Exception e) {
                        // Any failure during setup cancels whatever task was stored, clears
                        // pendingTask and the button state, and shows a long toast (duration 1 is
                        // LENGTH_LONG).
                        LocationDeps task = fragment.pendingTask;
                        if (task != null) {
                            task.cancel();
                        }
                        fragment.pendingTask = null;
                        fragment.setClearButtonState(false);
                        Toast.makeText(fragment.requireContext(), 2131952166, 1).show();
                    }
                }
                return;
            case 11:
                String pkg = fragment.requireContext().getPackageName();
                String base = fragment.getString(2131952279);
                String subject = fragment.getString(2131951651);
                Intent intent = new Intent("android.intent.action.SEND")
                        .setType("text/plain")
                        .putExtra("android.intent.extra.SUBJECT", subject)
                        .putExtra("android.intent.extra.TEXT", base + "\nhttps://play.google.com/store/apps/details?id=" + pkg);
                try {
                    fragment.startActivity(Intent.createChooser(intent, fragment.getString(2131952278)));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // This branch runs when no activity can handle the chooser, and it shows a
                    // short toast.
                    Toast.makeText(fragment.requireContext(), 2131952255, 0).show();
                    return;
                }
            default:
                // The feedback dialog uses the same saved-state and tag guards as the other
                // dialogs.
                FragmentManager feedbackFragmentManager = fragment.getParentFragmentManager();
                if (!feedbackFragmentManager.isStateSaved() && feedbackFragmentManager.findFragmentByTag("problem-report") == null) {
                    new FeedbackDialogFragment().show(feedbackFragmentManager, "problem-report");
                    return;
                }
                return;
        }
    }
}
