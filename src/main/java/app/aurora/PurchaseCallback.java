/*
 * One callback class serves several BillingManager task chains, and mode picks the behaviour for
 * success and failure. Purchase updates are reposted onto the manager's main handler as a
 * BackgroundTask. On success, mode 0 schedules a refresh and notifies listeners; other modes mark
 * the manager initialized and adopt or hand off a server result according to its phase field. As a
 * Continuation, it starts one PurchaseVerifier per product type and joins them before an
 * HttpClient step.
 */
package app.aurora;

import android.os.Handler;

import app.alerts.task.BackgroundTask;
import app.dispatch.HttpClient;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PurchaseCallback
        implements OnSuccessListener,
        OnFailureListener,
        Continuation,
        PurchasesUpdatedListener
{
    /**
     * Chooses the branch in onSuccess (0 versus any other) and in onFailure (2 versus any other).
     */
    public final int mode;
    public final BillingManager owner;

    public PurchaseCallback(BillingManager billingManager, int i) {
        this.mode = i;
        this.owner = billingManager;
    }

    @Override // PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        BillingManager billingManager = this.owner;
        // Handling of the billing result is deferred to the manager's main handler instead of
        // running inside this callback.
        billingManager.mainHandler.post(new BackgroundTask(billingManager, billingResult, list));
    }

    @Override // OnSuccessListener
    public void onSuccess(Object obj) {
        switch (this.mode) {
            case 0:
                JSONObject json = (JSONObject) obj;
                this.owner.scheduleRefresh();
                this.owner.notifyStateChanged();
                return;
            default:
                JSONObject result = (JSONObject) obj;
                BillingManager billingManager = this.owner;
                billingManager.initialized = true;
                // A result whose phase is not prepared becomes the pending purchase, with attempt
                // as the request id; acknowledging sets READY and any other phase PENDING. A
                // prepared result goes to a ResponseTask on the executor instead, and null only
                // marks initialization.
                if (result != null && !
                        "prepared".equals(result.optString("phase")))
                {
                    billingManager.pendingPurchase = result;
                    billingManager.requestId = result.optString("attempt");
                    billingManager.state = "acknowledging".equals(result.optString("phase")) ? PurchaseState.READY : PurchaseState.PENDING;
                } else if (result != null) {
                    this.owner.executor.execute(new ResponseTask(billingManager, result, 0));
                }
                // Listeners are notified and the status refreshed on every path, including a null
                // result.
                billingManager.notifyStateChanged();
                this.owner.refreshStatus();
                return;
        }
    }

    @Override // OnFailureListener
    public void onFailure(Exception exc) {
        switch (this.mode) {
            case 2:
                // Mode 2 clears verifying and reschedules retryRunnable 30 seconds out;
                // removeCallbacks first keeps at most one retry pending.
                BillingManager billingManager = this.owner;
                billingManager.verifying = false;
                billingManager.setError(exc);
                Handler handler = billingManager.mainHandler;
                BillingRunnable billingRunnable = billingManager.retryRunnable;
                handler.removeCallbacks(billingRunnable);
                handler.postDelayed(billingRunnable, 30000L);
                return;
            default:
                // Any other failure still sets initialized, as the success path does, and records
                // the error.
                BillingManager billingManager2 = this.owner;
                billingManager2.initialized = true;
                billingManager2.setError(exc);
                return;
        }
    }

    @Override // Continuation
    public Object then(Task previous) {
        BillingManager billingManager = this.owner;
        billingManager.getClass();
        // A failed previous step passes on as a failed task with the same exception, and no
        // verification starts.
        if (!previous.isSuccessful()) {
            return Tasks.forException(previous.getException());
        }
        ArrayList arrayList = new ArrayList();
        // One PurchaseVerifier task per product type. Both are combined by Tasks.whenAllSuccess
        // before the HttpClient continuation runs.
        String[] strArr = {"inapp", "subs"};
        for (int i = 0; i < 2; i++) {
            String str = strArr[i];
            // Each verifier runs after its own ensureConnected call, on the main thread.
            Task x = billingManager.ensureConnected();
            PurchaseVerifier purchaseVerifier = new PurchaseVerifier(billingManager, str, 10);
            x.getClass();
            arrayList.add(x.continueWithTask
                    (TaskExecutors.MAIN_THREAD, purchaseVerifier));
        }
        // If either verifier fails, the joined task fails, and the HttpClient continuation
        // receives that failure instead of the result list.
        Task task = Tasks.whenAllSuccess(arrayList);
        HttpClient httpClient = new HttpClient(18);
        return task.continueWith(TaskExecutors.MAIN_THREAD, httpClient);
    }
}
