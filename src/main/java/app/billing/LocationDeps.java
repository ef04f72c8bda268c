package app.billing;

import androidx.lifecycle.Observer;

import app.aurora.BillingManager;
import app.aurora.NumberParser;
import app.rating.RatingStateHolder;

/**
 * The "restore purchases" run started from the settings screen: it watches BillingManager's state
 * (observer, an ApiClient of kind 13) until the restore with id operation has ended, then reports
 * the outcome through callback (the settings screen's RatingStateHolder) and stops watching.
 */
public final class LocationDeps {
    public Object observer;
    public Object billingManager;
    public Object callback;
    public String operation;
    public boolean running;

    public void start() {
        running = true;
        // A restore that ended before the observer saw it is reported at once.
        onBillingStateChanged();
    }

    public void cancel() {
        running = false;
        ((BillingManager) billingManager).stateVersionLiveData.removeObserver((Observer) observer);
    }

    public void onBillingStateChanged() {
        BillingManager billing = (BillingManager) billingManager;
        if (!running || operation == null || billing.restoring && operation.equals(billing.requestId)) return;
        RatingStateHolder screen = (RatingStateHolder) callback;
        cancel();
        if (operation.equals(billing.resultToken)) {
            screen.showResult(NumberParser.describePurchases(screen.context, billing.result));
        } else {
            screen.showErrorDialog(NumberParser.describeError(screen.context, billing.error));
        }
    }
}
