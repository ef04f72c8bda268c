/*
 * Routes clicks on option views by mode. Mode 0 changes the alert preset in the
 * AlertPresetsActivity's SettingsViewModel, and modes 1 and 2 change the selected subscription
 * period on a ProPaywallActivity. Modes 1 and 2 run the same steps and differ only in how they
 * reach the activity from target. value must be an AlertPreset for mode 0 and a SubscriptionPeriod
 * otherwise, or the cast throws ClassCastException. Any other mode does nothing.
 */
package app.aurora;

import android.view.KeyEvent;
import android.view.View;


import java.util.EnumMap;

/// Click listener whose action is chosen by `mode`; `value` is the option the click selects.
public final class ClickRouter implements View.OnClickListener {
    public final KeyEvent.Callback target;
    public final Object value;
    public final int mode;

    public ClickRouter(KeyEvent.Callback target, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 picks an alert preset, modes 1 and 2 pick a paywall plan. (The Leku location
        // picker's own button click, merged in here as another mode, is the library's and was cut.)
        switch (this.mode) {
            case 0:
                com.welvabex.auroraalerts.AlertPresetsActivity alertPresetsActivity = (com.welvabex.auroraalerts.AlertPresetsActivity) this.target;
                SettingsViewModel settingsViewModel = alertPresetsActivity.state;
                // Clicks are ignored while the view model is syncing, and choosing the preset
                // already selected changes nothing.
                if (!settingsViewModel.syncing) {
                    AlertPreset hVar = settingsViewModel.location;
                    AlertPreset hVar2 = (AlertPreset) this.value;
                    if (hVar != hVar2) {
                        // A new preset marks the state ready, resets messageRes to 0 and bumps the
                        // counter.
                        settingsViewModel.location = hVar2;
                        settingsViewModel.ready = true;
                        settingsViewModel.messageRes = 0;
                        settingsViewModel.bumpCounter();
                        return;
                    }
                    return;
                }
                return;

            case 1:
                // Mode 1 reaches the paywall through the PlanOptionView's activity field; mode 2
                // casts the RadioOptionView's styler context instead.
                com.welvabex.auroraalerts.ProPaywallActivity paywallActivity = ((PlanOptionView) this.target).activity;
                if (!paywallActivity.purchase.isBusy()) {
                    BillingManager billingManager = paywallActivity.purchase;
                    // Selection is blocked while billing is busy, loading or has a pending
                    // purchase. It is allowed only for periods whose entry exists in
                    // productDetails.
                    if (!billingManager.loading && !billingManager.hasPendingPurchase()) {
                        EnumMap enumMap = paywallActivity.purchase.productDetails;
                        SubscriptionPeriod subscriptionPeriod = (SubscriptionPeriod) this.value;
                        if (enumMap.containsKey(subscriptionPeriod)) {
                            // The tap is logged only when the selection changes, but the period is
                            // stored and refreshUi runs either way. The logged product id depends
                            // on whether the period is LIFETIME.
                            if (paywallActivity.viewModel.loader != subscriptionPeriod) {
                                AnalyticsManager.trackTap("select_product", AnalyticsParams.singletonMap(subscriptionPeriod == SubscriptionPeriod.LIFETIME ? "com.sampledev.skywatch.all" : "aurora_pro", "product_id"));
                            }
                            paywallActivity.viewModel.loader = subscriptionPeriod;
                            paywallActivity.refreshUi();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;

            case 2:
                // The styler's context must itself be the ProPaywallActivity, not a wrapper, or
                // the cast fails.
                com.welvabex.auroraalerts.ProPaywallActivity paywallActivity2 = (com.welvabex.auroraalerts.ProPaywallActivity) ((RadioOptionView) this.target).styler.getContext();
                if (!paywallActivity2.purchase.isBusy()) {
                    BillingManager billingManager2 = paywallActivity2.purchase;
                    if (!billingManager2.loading && !billingManager2.hasPendingPurchase()) {
                        EnumMap enumMap2 = paywallActivity2.purchase.productDetails;
                        SubscriptionPeriod subscriptionPeriod2 = (SubscriptionPeriod) this.value;
                        if (enumMap2.containsKey(subscriptionPeriod2)) {
                            if (paywallActivity2.viewModel.loader != subscriptionPeriod2) {
                                AnalyticsManager.trackTap("select_product", AnalyticsParams.singletonMap(subscriptionPeriod2 == SubscriptionPeriod.LIFETIME ? "com.sampledev.skywatch.all" : "aurora_pro", "product_id"));
                            }
                            paywallActivity2.viewModel.loader = subscriptionPeriod2;
                            paywallActivity2.refreshUi();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;

        }
    }
}
