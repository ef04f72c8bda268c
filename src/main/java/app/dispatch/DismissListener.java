package app.dispatch;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.aurora.AlertsFragment;
import app.aurora.AppPrefs;
import app.aurora.FeedbackDialogFragment;
import app.aurora.ForecastChartsFragment;
import app.aurora.FragmentRunnable;
import app.aurora.HourlyForecastController;
import app.aurora.ItemViewHolder;
import app.aurora.LocationSetupFragment;
import app.aurora.PaywallClickListener;
import app.aurora.RatingDialogFragment;
import app.aurora.PaywallTracking;
import app.aurora.ScheduleUtils;
import app.aurora.ShortNotificationDialog;
import app.aurora.TimeRange4;
import app.prefs.MultiRoleHolder;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.ProPaywallActivity;

/**
 * Click listener shared by several screens; kind selects the action and the type target is cast
 * to. Kind 4 toggles the hourly panel of a HourlyForecastController, kind 5 opens the paywall from
 * the locked hourly panel (target: its Context), kind 10 explains a short notification window
 * (target: the FragmentManager to show it on), kind 7 adds a location (LocationSetupFragment), kind 8
 * selects a saved location row (ItemViewHolder; once the selection is sent, the list's
 * FragmentRunnable returns to the dashboard), kind 13 opens the add-location screen from My locations'
 * '+' (AlertsFragment), kind 12 buys the chosen plan on the paywall (target: the
 * MultiRoleHolder kind 13 holding the ProPaywallActivity), kind 3 reloads the chart images
 * (ForecastChartsFragment), kind 11 sends the feedback form (FeedbackDialogFragment), kind 9 cancels
 * the rating dialog (RatingDialogFragment; its onCancel submits rating 0).
 */
public final class DismissListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public DismissListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 4: {
                HourlyForecastController controller = (HourlyForecastController) target;
                // The pref listener renders the panel and, when expanding, loads its data.
                boolean expanded = controller.prefs.getBoolean("hourly_hp60_forecast_expanded", false);
                controller.prefs.edit().putBoolean("hourly_hp60_forecast_expanded", !expanded).apply();
                return;
            }
            case 5: {
                Context context = (Context) target;
                context.startActivity(PaywallTracking.intentFor(context, "forecast", "hourly_forecast"));
                return;
            }
            case 3:
                ((ForecastChartsFragment) target).reloadImages();
                return;
            case 9:
                ((RatingDialogFragment) target).requireDialog().cancel();
                return;
            case 11:
                ((FeedbackDialogFragment) target).send();
                return;
            case 7:
                ((LocationSetupFragment) target).requestLocation();
                return;
            case 8: {
                ItemViewHolder holder = (ItemViewHolder) target;
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    AppPrefs.getInstance(view.getContext());
                    AppPrefs.selectLocation(position, new FragmentRunnable(holder.adapter.fragment, 2));
                }
                return;
            }
            case 13:
                ((MainActivity) ((AlertsFragment) target).requireActivity()).showLocationSetup();
                return;
            case 12:
                new PaywallClickListener((ProPaywallActivity) ((MultiRoleHolder) target).delegate, 1).onClick(view);
                return;
            case 10: {
                TimeRange4 range = ScheduleUtils.loadSchedule(view.getContext());
                if (range != null) ShortNotificationDialog.show((FragmentManager) target, range.start, range.end);
                return;
            }
            default:
                throw new IllegalStateException("DismissListener kind " + kind + " is not supported");
        }
    }
}
