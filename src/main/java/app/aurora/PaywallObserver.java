/*
 * LiveData observer for the paywall activity whose reaction depends on mode. Mode 0 ignores the
 * new Integer value and only refreshes the UI. Other modes store the new DateRange in the view
 * model, set retries to 3 for a range or 2 for null, and rebuild the content.
 */
package app.aurora;

import androidx.lifecycle.Observer;

import com.welvabex.auroraalerts.ProPaywallActivity;

public final class PaywallObserver implements Observer {
    public final ProPaywallActivity activity;

    public PaywallObserver(ProPaywallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    @Override
    public final void onChanged(Object args) {
        ProPaywallActivity activity = this.activity;
        switch (mode) {
            case 0: {
                Integer currentDay = (Integer) args;
                int defaultValue = ProPaywallActivity.DEFAULT_VALUE;
                activity.refreshUi();
                return;
            }
            default: {
                DateRange range = (DateRange) args;
                AsyncViewModel model = activity.viewModel;
                model.refresher = range;
                model.retries = (range == null) ? 2 : 3;
                activity.buildContent();
                return;
            }
        }
    }
}
