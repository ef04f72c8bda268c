/*
 * Handles clicks on the paywall screen, with action choosing the button. Action 0 sets
 * close_button as the analytics screen and finishes the activity. Any other value opens the
 * store's subscription management page when everything is already unlocked, and otherwise starts a
 * purchase.
 */
package app.aurora;

import android.view.View;

import com.welvabex.auroraalerts.ProPaywallActivity;

public final class PaywallClickListener implements View.OnClickListener {
    public final int action;
    public final ProPaywallActivity activity;

    public PaywallClickListener(ProPaywallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String purchaseToken;
        int action = this.action;
        ProPaywallActivity activity = this.activity;
        switch (action) {
            case 0:
                int closeValue = ProPaywallActivity.DEFAULT_VALUE;
                activity.getClass();
                AnalyticsManager.setScreen("close_button");
                activity.finish();
                return;
            default:
                int purchaseValue = ProPaywallActivity.DEFAULT_VALUE;
                activity.getClass();
                if (AuroraWidgetHelper.hasAllUnlocked(activity)) {
                    // Already subscribed: open the store's subscription management page
                    activity.openUrl("https://play.google.com/store/account/subscriptions?sku=aurora_pro&package=" + activity.getPackageName());
                    return;
                } else {
                    // startPurchase gets the view model's loader and the activity's args; a
                    // non-null token becomes the view model's key, and null leaves the previous
                    // key in place.
                    purchaseToken = activity.purchase.startPurchase(activity.viewModel.loader, activity.args);
                    if (purchaseToken != null) {
                        activity.viewModel.key = purchaseToken;
                    }
                    return;
                }
        }
    }
}
