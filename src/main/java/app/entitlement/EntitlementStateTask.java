package app.entitlement;

import app.aurora.EntitlementReader;

import java.util.concurrent.Callable;

/**
 * Reads the entitlement store off the main thread; kind 3 returns the stored checkout (the
 * purchase attempt in flight, or null), so BillingManager can take it up again after a restart.
 */
public final class EntitlementStateTask implements Callable<Object> {
    public final EntitlementReader store;
    public final int kind;

    public EntitlementStateTask(EntitlementReader store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        return store.getCheckout();
    }
}
