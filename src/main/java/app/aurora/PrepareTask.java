package app.aurora;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Background step before Play's purchase screen opens; kind 2 marks the prepared checkout as
 * "purchasing" and stores it, so after a restart the attempt is taken up again (a checkout still
 * "prepared" is dropped instead).
 */
public final class PrepareTask implements Callable<Object> {
    public final int kind;
    public final BillingManager billing;
    public final JSONObject checkout;

    public PrepareTask(int kind, BillingManager billing, JSONObject checkout) {
        this.kind = kind;
        this.billing = billing;
        this.checkout = checkout;
    }

    @Override
    public Object call() throws Exception {
        billing.cache.setCheckout(checkout.put("phase", "purchasing"));
        return null;
    }
}
