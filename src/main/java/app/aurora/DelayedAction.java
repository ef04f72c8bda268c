package app.aurora;

import java.util.EnumMap;

/**
 * Timeout of one product-details query (kind 3): when it is still the current attempt and still
 * loading, loading ends with whatever plans arrived so far.
 */
public final class DelayedAction implements Runnable {
    public final BillingManager owner;
    public final int attempt;
    public final int kind;
    public final EnumMap collected;

    public DelayedAction(BillingManager owner, int attempt, int kind, EnumMap collected) {
        this.owner = owner;
        this.attempt = attempt;
        this.kind = kind;
        this.collected = collected;
    }

    @Override
    public void run() {
        BillingManager manager = this.owner;
        if (attempt == manager.syncAttempts && manager.loading) {
            manager.loading = false;
            manager.productDetails.putAll(collected);
            manager.notifyStateChanged();
        }
    }
}
