package app.constraints;

import app.aurora.BillingManager;
import app.aurora.ResultApplier;
import app.aurora.SampledSeries;

/**
 * A task posted to a main-thread handler. Kind 12 hands a freshly cached Enlil series to its
 * ResultApplier; kind 19 reports a failed background billing step (target: the BillingManager,
 * value: the exception) as the manager's error.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public PostedTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 12:
                ((ResultApplier) target).applyResult((SampledSeries) value, true);
                return;
            default:
                ((BillingManager) target).setError((Exception) value);
                return;
        }
    }
}
