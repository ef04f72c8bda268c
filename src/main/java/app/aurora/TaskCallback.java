package app.aurora;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Billing callbacks; kind picks the role and what target, argument and extra hold:
 * 2 restore identity ready (BillingManager, request id, restorable purchases),
 * 3 purchase verified by the server (BillingManager, pending purchase JSON, Purchase),
 * 4 billing diagnostics joined (the report task, the inapp and the subs purchase summaries),
 * 5 Play purchase query answered (BillingManager, its timeout, the waiting TaskCompletionSource).
 */
public final class TaskCallback implements OnSuccessListener, PurchasesResponseListener, Continuation {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public TaskCallback(int kind, Object target, Object argument, Object extra) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void onSuccess(Object result) {
        BillingManager manager = (BillingManager) target;
        switch (kind) {
            case 2:
                // The restore verifies its purchases one batch at a time, starting at index 0.
                manager.verifyBatch((String) argument, (StringPair) result, (ArrayList<String[]>) extra, 0);
                return;
            default: {
                // The server confirmed the purchase: the screen that started this attempt sees
                // SUCCESS with its own id, settings are synced, then Play gets the acknowledgement.
                JSONObject pending = (JSONObject) argument;
                manager.verifying = false;
                manager.resultToken = pending.optString("attempt");
                manager.pro = true;
                manager.state = PurchaseState.SUCCESS;
                manager.notifyStateChanged();
                manager.scheduleRefresh();
                ArrayDeque queue = SettingsSync.pendingTasks;
                queue.add(new BillingRunnable(manager, 2));
                // Drains queued tasks only while SettingsSync is not busy. Whatever is left stays
                // queued.
                while (!SettingsSync.hasPending() && !queue.isEmpty()) {
                    ((Runnable) queue.remove()).run();
                }
                manager.acknowledge((Purchase) extra, pending.optString("attempt"));
                return;
            }
        }
    }

    @Override
    public Object then(Task task) throws Exception {
        // On failure the task's exception is rethrown rather than wrapped.
        if (!task.isSuccessful()) {
            throw task.getException();
        }
        JSONObject base = (JSONObject) ((Task) target).getResult();
        Object inappResult = ((Task) argument).getResult();
        Object subsResult = ((Task) extra).getResult();
        // put changes the base object in place and returns it, so the caller gets the same
        // instance with "google_play" added.
        return base.put("google_play", new JSONObject().put("inapp", inappResult).put("subs", subsResult));
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        BillingManager manager = (BillingManager) target;
        TaskCompletionSource completion = (TaskCompletionSource) extra;
        // The query answered, so its 20 s timeout is dropped; a late answer after the timeout
        // changes nothing.
        manager.mainHandler.removeCallbacks((Runnable) argument);
        if (result.getResponseCode() == 0) {
            completion.trySetResult(purchases);
        } else {
            completion.trySetException(new BillingQueryException(result.getResponseCode()));
        }
    }
}
