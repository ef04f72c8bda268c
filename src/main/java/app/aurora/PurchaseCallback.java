package app.aurora;

import android.os.Handler;

import app.alerts.task.BackgroundTask;
import app.dispatch.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One class serves three callback roles. mode selects the branch in e (0 or any other value) and
 * in onFailure (2 or any other value); then ignores mode.
 */
public final class PurchaseCallback
        implements X1.h,
        X1.c_2,
        X1.g_2
{
    public final int mode;
    public final BillingManager owner;

    public PurchaseCallback(BillingManager billingManager, int i) {
        this.mode = i;
        this.owner = billingManager;
    }

    /**
     * Never handles the result on the calling thread; it always posts a BackgroundTask to the
     * owner's mainHandler.
     */
    public void dispatch(J0.g_2 billingResult, List list) {
        BillingManager billingManager = this.owner;
        billingManager.mainHandler.post(new BackgroundTask(billingManager, billingResult, list));
    }

    @Override // X1.h
    public void e(Object obj) {
        switch (this.mode) {
            case 0:
                JSONObject json = (JSONObject) obj;
                this.owner.scheduleRefresh();
                this.owner.notifyStateChanged();
                return;
            default:
                JSONObject result = (JSONObject) obj;
                BillingManager billingManager = this.owner;
                // Set before result is inspected, so a null result still marks the manager
                // initialized and triggers the notify and refresh below.
                billingManager.initialized = true;
                // A non-"prepared" phase is kept as the pending purchase: "acknowledging" maps to
                // READY and any other phase to PENDING. A "prepared" result goes to the executor
                // instead, and the stored state is left unchanged.
                if (result != null && !
                        "prepared".equals(result.optString("phase")))
                {
                    billingManager.pendingPurchase = result;
                    billingManager.requestId = result.optString("attempt");
                    billingManager.state = "acknowledging".equals(result.optString("phase")) ? PurchaseState.READY : PurchaseState.PENDING;
                } else if (result != null) {
                    this.owner.executor.execute(new ResponseTask(billingManager, result, 0));
                }
                billingManager.notifyStateChanged();
                this.owner.refreshStatus();
                return;
        }
    }

    @Override // X1.c_2
    public void onFailure(Exception exc) {
        switch (this.mode) {
            case 2:
                BillingManager billingManager = this.owner;
                billingManager.verifying = false;
                billingManager.setError(exc);
                Handler handler = billingManager.mainHandler;
                BillingRunnable billingRunnable = billingManager.retryRunnable;
                // Removing before posting keeps at most one queued retry. Repeated failures
                // restart the 30-second delay rather than stacking retries.
                handler.removeCallbacks(billingRunnable);
                handler.postDelayed(billingRunnable, 30000L);
                return;
            default:
                BillingManager billingManager2 = this.owner;
                billingManager2.initialized = true;
                billingManager2.setError(exc);
                return;
        }
    }

    @Override // X1.g_2
    public Object then(X1.l_2 previous) {
        BillingManager billingManager = this.owner;
        billingManager.getClass();
        // Returns before ensureConnected is called, so a failed previous step opens no connection.
        if (!previous.i()) {
            return R1.d_2.h(previous.f());
        }
        ArrayList arrayList = new ArrayList();
        // One PurchaseVerifier task per product type. Both are combined by R1.d_2.x before the
        // HttpClient continuation runs.
        String[] strArr = {"inapp", "subs"};
        for (int i = 0; i < 2; i++) {
            String str = strArr[i];
            X1.u_2 x = billingManager.ensureConnected();
            PurchaseVerifier purchaseVerifier = new PurchaseVerifier(billingManager, str, 10);
            x.getClass();
            arrayList.add(x.m
                    (X1.n_2.a, purchaseVerifier));
        }
        X1.u_2 task = R1.d_2.x(arrayList);
        HttpClient httpClient = new HttpClient(18);
        return task.l(X1.n_2.a, httpClient);
    }
}
