/*
 * Runs Play Billing purchases and restores as one app-wide state machine, obtained through
 * getInstance. Blocking work runs on a single-thread executor, and most results come back through
 * Task listeners on TaskExecutors.MAIN_THREAD. Each change of the mutable fields ends in
 * notifyStateChanged, which bumps stateVersion and posts it to LiveData. startPurchase and
 * restorePurchases each create a UUID requestId. onPurchaseSuccess and verifyBatch go on only
 * while the id they are given still equals the current one, so a superseded restore stops.
 * Connection attempts are shared: ensureConnected gives each caller a TaskCompletionSource, and
 * completePending settles all of them together.
 */
package app.aurora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.lifecycle.MutableLiveData;
import app.constraints.TaskRunnable;
import app.entitlement.EntitlementStateTask;
import app.rating.BillingVerifier;
import app.rating.VerificationClient;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public final class BillingManager {

    /**
     * Per-batch timeout in verifyBatch. A TimeoutTask is posted on mainHandler after this many
     * milliseconds.
     */
    public final long timeoutMillis = 60000L;
    public final Context context;
    public final BillingClient billingClient;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the entitlement load, verification and status tasks submitted
     * here run strictly one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callers waiting on the current connection attempt. ensureConnected adds to it and
     * completePending empties it.
     */
    public final ArrayList<TaskCompletionSource> pendingCallbacks = new ArrayList<>();
    public final EntitlementReader cache;
    public final BillingVerifier sessionStore;
    public final VerificationClient preferenceStore;
    /**
     * Observers watch this counter instead of the individual fields. Every change goes through
     * notifyStateChanged, which bumps it.
     */
    public final MutableLiveData<Integer> stateVersionLiveData = new MutableLiveData<>(0);
    public final EnumMap productDetails = new EnumMap<>(SubscriptionPeriod.class);
    /**
     * Id of the latest purchase or restore. It is volatile so reads from other threads see the
     * newest id.
     */
    public volatile String requestId;
    public int syncAttempts;
    public volatile boolean restoring;
    /**
     * JSON record of the purchase in progress. isPendingPurchase matches updates against its
     * product, account, profile, token and baseline keys. handlePurchase reads its phase and
     * attempt keys.
     */
    public JSONObject pendingPurchase;
    public boolean initialized;
    public boolean connecting;
    public boolean finishing;
    /**
     * isBusy treats PREPARING, PREPARED, PURCHASING, VERIFYING and RESTORING as busy. READY is not
     * busy.
     */
    public PurchaseState state = PurchaseState.READY;
    public boolean verifying;
    public long lastRefreshTime;
    public boolean pro;
    public String resultToken;
    public int stateVersion;
    public Exception error;
    public int restoreCount;
    public JSONObject proStatus;
    public PurchaseResult result;
    public boolean loading;
    /**
     * Process-wide instance, created lazily by getInstance.
     */
    public static BillingManager instance;
    /**
     * Kept in a field so scheduleRefresh can remove the earlier posting before posting it again.
     */
    public final BillingRunnable refreshRunnable = new BillingRunnable(this, 3);
    public final BillingRunnable retryRunnable = new BillingRunnable(this, 1);

    public BillingManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // an Activity that was passed in.
        this.context = context.getApplicationContext();
        this.cache = new EntitlementReader(this.context, 0);
        this.sessionStore = new BillingVerifier(this.context);
        this.preferenceStore = new VerificationClient(this.context);
        // Purchase updates go to PurchaseCallback kind 3. Pending one-time purchases must be
        // supported, or the builder refuses.
        this.billingClient = BillingClient.newBuilder(this.context)
                .setListener(new PurchaseCallback(this, 3))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        ExecutorService executor = this.executor;
        EntitlementStateTask loadTask = new EntitlementStateTask(this.cache, 3);
        // Loads stored entitlement state on the worker thread at startup. Success is handled on
        // the main thread by PurchaseCallback kind 4, and failure by kind 5.
        Task task = Tasks.call(executor, loadTask);
        PurchaseCallback onLoaded = new PurchaseCallback(this, 4);
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onLoaded);
        task.addOnFailureListener(new PurchaseCallback(this, 5));
    }

    /**
     * synchronized, so concurrent first calls still create a single instance. The context argument
     * is used only on the first call.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }

        return instance;
    }

    public final boolean hasPendingPurchase() {
        return this.pendingPurchase != null;
    }

    /**
     * Also reports busy until initialized becomes true, so startPurchase and restorePurchases
     * return null before that.
     */
    public final boolean isBusy() {
        return !this.initialized || EnumSet.of(
                PurchaseState.PREPARING, PurchaseState.PREPARED,
                PurchaseState.PURCHASING, PurchaseState.VERIFYING,
                PurchaseState.RESTORING).contains(this.state);
    }

    /**
     * Handles the result of launching the billing flow for the pending purchase, and is ignored
     * while verifying. Code 1 (user canceled) finishes the pending purchase with consume true.
     * Code 7 (item already owned) becomes the purchase_owned_restore error. Any other code becomes
     * a generic payment error after the pending record's analytics object is tracked.
     */
    public final void onBillingResult(BillingResult result) {
        JSONObject pending = this.pendingPurchase;
        if (pending != null && !this.verifying) {
            if (result.getResponseCode() == 1) {
                this.finishPending(true);
            } else {
                AnalyticsManager.trackDeepLink(pending.optJSONObject("analytics"));
                this.error = new IOException(result.getResponseCode() == 7 ? "purchase_owned_restore" : "Billing payment unavailable");
                this.state = PurchaseState.ERROR;
                this.notifyStateChanged();
            }
        }
    }

    /**
     * Shared error path: stores the exception, moves to ERROR and notifies observers.
     */
    public final void setError(Exception e) {
        this.error = e;
        this.state = PurchaseState.ERROR;
        this.notifyStateChanged();
    }

    /**
     * Routes a purchase update, but only for the matching pending attempt and only when not
     * verifying. In the acknowledging phase, only a PURCHASED purchase (state 1) is acknowledged.
     * Otherwise PENDING (state 2) stores the token, sets the phase to pending and queues
     * ResponseTask. PURCHASED starts verification on the worker thread, with the result handled on
     * the main thread.
     */
    public final void handlePurchase(Purchase purchase) {
        if (this.pendingPurchase != null && this.isPendingPurchase(purchase)) {
            if (!this.verifying) {
                if ("acknowledging".equals(this.pendingPurchase.optString("phase"))) {
                    if (purchase.getPurchaseState() == 1) {
                        this.acknowledge(purchase, this.pendingPurchase.optString("attempt"));
                    }
                } else if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2) {
                    JSONObject pending = this.pendingPurchase;
                    int purchaseState = purchase.getPurchaseState();
                    ExecutorService executor = this.executor;
                    if (purchaseState == 2) {
                        try {
                            pending.put("token", purchase.getPurchaseToken()).put("phase", "pending");
                        } catch (Exception e) {
                            // If the token cannot be stored, the update is dropped and the state
                            // is left unchanged.
                            return;
                        }

                        this.state = PurchaseState.PENDING;
                        this.notifyStateChanged();
                        executor.execute(new ResponseTask(this, pending, 1));
                    } else {
                        // Set before the task is queued, so later updates, onBillingResult and
                        // finishPending all ignore the purchase until verification clears the
                        // flag.
                        this.verifying = true;
                        this.state = PurchaseState.VERIFYING;
                        this.error = null;
                        this.notifyStateChanged();
                        BackgroundTask verifyTask = new BackgroundTask(2, this, pending, purchase);
                        Task task = Tasks.call(executor, verifyTask);
                        TaskCallback onVerified = new TaskCallback(3, this, pending, purchase);
                        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onVerified);
                        task.addOnFailureListener(new PurchaseCallback(this, 2));
                    }
                }
            }
        }
    }

    public final boolean isPendingPurchase(Purchase purchase) {
        Purchase.AccountIdentifiers expected = purchase.getAccountIdentifiers();

        if (expected != null) {
            List<String> products = purchase.getProducts();

            search:
            for (String productId : products) {
                JSONObject pending = this.pendingPurchase;
                String token = purchase.getPurchaseToken();
                String account = expected.getObfuscatedAccountId();
                String profile = expected.getObfuscatedProfileId();

                if (pending == null) continue search;

                try {
                    // A missing key throws JSONException, which the catch below swallows, so that
                    // product is skipped as a non-match.
                    if (!pending.getString("product").equals(productId) || !pending.getString("account").equals(account) || !pending.getString("profile").equals(profile) || token == null || token.isEmpty() || pending.has("token") && !pending.getString("token").equals(token)) {
                        continue;
                    }

                    // Tokens listed in the baseline belong to purchases made before this attempt.
                    JSONArray baseline = pending.getJSONArray("baseline");
                    boolean inBaseline = false;

                    for (int i = 0; i < baseline.length(); ++i) {
                        // Baseline stores hashes, so the token is hashed before each comparison.
                        // If any entry equals the hash, the token belongs to an earlier purchase
                        // and this product does not match.
                        if (ScheduleUtils.sha256Hex(token).equals(baseline.getString(i))) {
                            inBaseline = true;
                            break;
                        }
                    }

                    if (!inBaseline) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Completes one attempt. If Play already reports the purchase as acknowledged, TaskRunnable
     * kind 18 is queued on the worker. The pending record is cleared only if its attempt still
     * matches, so a newer attempt is kept. Otherwise acknowledgement is requested, and
     * PurchaseVerifier kind 9 receives the reply.
     */
    public final void acknowledge(Purchase purchase, final String attempt) {
        if (purchase.isAcknowledged()) {
            TaskRunnable finishTask = new TaskRunnable(18, this, attempt);
            this.executor.execute(finishTask);
            JSONObject pending = this.pendingPurchase;
            if (pending != null && attempt.equals(pending.optString("attempt"))) {
                this.pendingPurchase = null;
            }

            this.notifyStateChanged();
        } else {
            String token = purchase.getPurchaseToken();
            if (token == null) {
                // AcknowledgePurchaseParams needs a token, so a null token is rejected here before
                // the builder runs.
                throw new IllegalArgumentException("Purchase token must be set");
            } else {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token).build();
                PurchaseVerifier listener = new PurchaseVerifier(this, attempt, 9);
                this.billingClient.acknowledgePurchase(params, listener);
            }
        }
    }

    /**
     * Pre-increment means the first change posts 1 after the initial 0. postValue works from any
     * thread, but several quick posts may reach observers only as the latest value.
     */
    public final void notifyStateChanged() {
        int version = ++this.stateVersion;
        this.stateVersionLiveData.postValue(version);
    }

    /**
     * Runs at most once at a time, with loading guarding re-entry. productDetails is cleared
     * first, so startPurchase refuses every period until the map is filled again. Each run takes a
     * new syncAttempts number and a fresh target map. Both are passed to the 35-second timeout and
     * to the success and failure listeners.
     */
    public final void loadProductDetails() {
        if (!this.loading) {
            this.loading = true;
            this.productDetails.clear();

            int attempt = ++this.syncAttempts;
            notifyStateChanged();

            EnumMap target = new EnumMap<>(SubscriptionPeriod.class);
            DelayedAction timeout = new DelayedAction(this, attempt, 3, target);

            mainHandler.postDelayed(timeout, 35000);

            Task connected = this.ensureConnected();
            CoordinateTask queryTask = new CoordinateTask(attempt, this, target, timeout);
            connected.addOnSuccessListener(TaskExecutors.MAIN_THREAD, queryTask);
            connected.addOnFailureListener(new ChartAdapter(attempt, this, timeout));
        }
    }

    /**
     * Returns an already-finished task when the client is ready. Otherwise each caller gets its
     * own TaskCompletionSource, but only the first caller starts a connection and posts the
     * 20-second timeout. Later callers just join pendingCallbacks until completePending settles
     * everyone.
     */
    public final Task ensureConnected() {
        BillingClient client = this.billingClient;
        if (client.isReady()) {
            return Tasks.forResult(null);
        } else {
            TaskCompletionSource callback = new TaskCompletionSource();
            this.pendingCallbacks.add(callback);
            if (!this.connecting) {
                this.connecting = true;
                BillingRunnable timeout = new BillingRunnable(this, 0);
                mainHandler.postDelayed(timeout, 20000);

                VerificationClient connectionListener = new VerificationClient(this, timeout, 6, false);
                client.startConnection(connectionListener);
            }

            return callback.getTask();
        }
    }

    /**
     * Settles every waiter with the same outcome, where a null error means success. connecting is
     * reset first so the next ensureConnected starts a new attempt. The loop runs over a copy of
     * the list, and trySet calls ignore sources that are already complete.
     */
    public final void completePending(IOException error) {
        this.connecting = false;
        ArrayList<TaskCompletionSource> callbacks = this.pendingCallbacks;
        for (TaskCompletionSource callback : new ArrayList<>(callbacks)) {
            if (error == null) {
                callback.trySetResult(null);
            } else {
                callback.trySetException(error);
            }
        }

        callbacks.clear();
    }

    /**
     * Connects, then continues on the main thread with PurchaseCallback kind 1. The task returned
     * by that callback becomes the result.
     */
    public final Task connectAsync() {
        Task connected = this.ensureConnected();
        PurchaseCallback continuation = new PurchaseCallback(this, 1);
        return connected.continueWithTask(TaskExecutors.MAIN_THREAD, continuation);
    }

    /**
     * Does nothing unless a purchase is pending and no finish, verification or restore is in
     * progress. finishing blocks re-entry. The requestId is captured now, so both listeners
     * receive the id that was current at this moment. consume is passed through to
     * PurchaseVerifier2.
     */
    public final void finishPending(boolean consume) {
        if (this.pendingPurchase != null && !this.finishing) {
            if (!this.verifying) {
                if (!this.restoring) {
                    this.finishing = true;
                    String currentRequest = this.requestId;
                    Task connected = this.connectAsync();
                    PurchaseVerifier2 onConnected = new PurchaseVerifier2(consume, currentRequest, this);
                    connected.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onConnected);
                    connected.addOnFailureListener(new PurchaseVerifier(this, currentRequest, 2));
                }
            }
        }
    }

    /**
     * Starts a restore only when nothing is busy and no purchase is pending. Returns the new
     * request id, or null if refused. The previous result fields are cleared and restoring is set
     * before connecting. PurchaseVerifier kinds 0 and 1 receive success and failure together with
     * the id.
     */
    public final String restorePurchases() {
        if (!this.isBusy() && this.pendingPurchase == null) {
            String requestId = UUID.randomUUID().toString();
            this.requestId = requestId;
            this.resultToken = null;
            this.restoreCount = 0;
            this.proStatus = null;
            this.result = new PurchaseResult();
            this.error = null;
            this.restoring = true;
            this.state = PurchaseState.RESTORING;
            this.notifyStateChanged();
            Task connected = this.connectAsync();
            PurchaseVerifier onConnected = new PurchaseVerifier(this, requestId, 0);
            connected.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onConnected);
            connected.addOnFailureListener(new PurchaseVerifier(this, requestId, 1));
            return requestId;
        }
        return null;
    }

    /**
     * Ends a restore only for the current request id. pro becomes true only when at least one
     * purchase was restored and proStatus.pro.active is true. For example, a restoreCount of 0
     * gives false whatever proStatus holds. The id is kept in resultToken.
     */
    public final void onPurchaseSuccess(String requestId) {
        if (this.restoring && requestId.equals(this.requestId)) {
            boolean active = false;
            this.restoring = false;
            this.resultToken = requestId;
            if (this.restoreCount > 0) {
                JSONObject status = this.proStatus;
                if (status != null && status.optJSONObject("pro") != null && this.proStatus.optJSONObject("pro").optBoolean("active", false)) {
                    active = true;
                }
            }

            this.pro = active;
            this.state = PurchaseState.SUCCESS;
            this.notifyStateChanged();
            this.scheduleRefresh();
            // When something was restored, a sync task is queued on SettingsSync.pendingTasks. The
            // queue is drained here only while SettingsSync.hasPending is false; otherwise the
            // task stays queued.
            if (this.restoreCount > 0) {
                BillingRunnable syncTask = new BillingRunnable(this, 2);
                ArrayDeque queue = SettingsSync.pendingTasks;
                queue.add(syncTask);
                while (!SettingsSync.hasPending() && !queue.isEmpty()) {
                    ((Runnable) queue.remove()).run();
                }
            }

        }
    }

    /**
     * Removing the earlier posting first leaves at most one refreshRunnable on the handler after
     * this call. The entitlement is read through a new EntitlementReader, and its timestamp is
     * used as the delay in milliseconds, but only when enabled is set and the timestamp is below
     * Long.MAX_VALUE.
     */
    public final void scheduleRefresh() {
        this.mainHandler.removeCallbacks(this.refreshRunnable);
        TimedFlag entitlement = (new EntitlementReader(this.context, 0)).getEntitlement();
        if (entitlement.enabled && entitlement.timestamp < Long.MAX_VALUE) {
            this.mainHandler.postDelayed(this.refreshRunnable, entitlement.timestamp);
        }

    }

    /**
     * Handles batch number index of a restore and stops at once if the restore has ended or a new
     * request id has replaced this one. When index equals batches.size(), the restore completes
     * through onPurchaseSuccess. Otherwise a TimeoutTask of timeoutMillis is posted, and callback
     * receives the success and failure listeners. The request built from session.first and the
     * entry's two strings completes that same callback through JsonCallbackAdapter.
     */
    public final void verifyBatch(String requestId, StringPair session, ArrayList<String[]> batches, int index) {
        if (this.restoring && requestId.equals(this.requestId)) {
            if (index == batches.size()) {
                this.onPurchaseSuccess(requestId);
            } else {
                String[] entry = batches.get(index);
                TaskCompletionSource callback = new TaskCompletionSource();
                // Listeners are attached before the request is built, so even an immediate failure
                // below still reaches RetryOnFailure.
                TimeoutTask timeout = new TimeoutTask(callback, 0);
                this.mainHandler.postDelayed(timeout, this.timeoutMillis);
                Task resultTask = callback.getTask();
                RetryResponseCallback onResult = new RetryResponseCallback(this, timeout, requestId, session, batches, index);
                resultTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onResult);
                resultTask.addOnFailureListener(new RetryOnFailure(this, timeout, requestId, entry, session, batches, index));

                Task requestTask;
                encode:
                {
                    try {
                        String encoded;
                        try {
                            encoded = BillingTokens.encodeRestoreToken(session.first, entry[0], entry[1]);
                        } catch (IllegalArgumentException invalid) {
                            requestTask = Tasks.forException(invalid);
                            break encode;
                        }
                        requestTask = this.preferenceStore.request(encoded, true);
                    } catch (Exception failure) {
                        callback.trySetException(failure);
                        return;
                    }
                }

                PurchaseFlow flow = new PurchaseFlow(this, requestId, callback, session, entry, 2);
                Executor mainThread = TaskExecutors.MAIN_THREAD;
                Task chained = requestTask.continueWithTask(mainThread, flow);
                chained.addOnSuccessListener(mainThread, new JsonCallbackAdapter(callback));
                chained.addOnFailureListener(new JsonCallbackAdapter(callback));
            }
        }
    }

    /**
     * Starts a purchase for a period whose product details are loaded. Returns the new request id,
     * or null when busy, when a purchase is pending, or when the period has no details. The tap is
     * tracked with the product id chosen for the period, and the state moves to PREPARING.
     * ProStatusTask kind 1 then runs on the worker, and its result goes to CityLookupHandler with
     * the id, period and source.
     */
    public final String startPurchase(SubscriptionPeriod period, PaywallTracking source) {
        if (!this.isBusy() && this.pendingPurchase == null && this.productDetails.containsKey(period)) {
            period.getClass();
            AnalyticsManager.trackTap("purchase", AnalyticsParams.singletonMap(
                    period == SubscriptionPeriod.LIFETIME ? "com.example.app.all" : "aurora_pro",
                    "product_id"));

            String requestId = UUID.randomUUID().toString();
            this.requestId = requestId;
            this.error = null;
            this.resultToken = null;
            this.result = null;
            this.state = PurchaseState.PREPARING;
            this.notifyStateChanged();

            Task prepareTask = Tasks.call(this.executor, new ProStatusTask(this, 1));

            CityLookupHandler onPrepared = new CityLookupHandler(this, requestId, period, source);
            prepareTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onPrepared);
            prepareTask.addOnFailureListener(new PurchaseVerifier(this, requestId, 3));
            return requestId;
        } else {
            return null;
        }
    }

    /**
     * Runs only after initialization. A pending purchase outside PREPARING and PREPARED is
     * finished, consuming it unless the state is PURCHASING. Then, when idle, a status reload
     * through ProStatusTask kind 0 happens only if a stored snapshot exists.
     */
    public final void refreshStatus() {
        if (initialized) {
            if (this.pendingPurchase != null && this.state != PurchaseState.PREPARED && this.state != PurchaseState.PREPARING) {
                this.finishPending(this.state != PurchaseState.PURCHASING);
            }
            if (!this.isBusy() && !this.restoring) {
                EntitlementReader store = this.cache;
                boolean hasSnapshot = false;
                try {
                    // Reads under the EntitlementReader class lock. Any exception counts as no
                    // snapshot.
                    synchronized (EntitlementReader.class) {
                        JSONObject stored = store.readState();
                        hasSnapshot = stored != null && stored.has("snapshot");
                    }
                } catch (Exception ignored) {
                }
                // elapsedRealtime is monotonic, so wall-clock changes neither trigger nor block a
                // refresh. For example, a refresh at 100000 ms blocks the next one until after
                // 160000 ms; a value of 0 means none has run yet.
                if (hasSnapshot && (lastRefreshTime == 0 || SystemClock.elapsedRealtime() - lastRefreshTime > 60000)) {
                    lastRefreshTime = SystemClock.elapsedRealtime();

                    ProStatusTask loadTask = new ProStatusTask(this, 0);
                    Task task = Tasks.call(executor, loadTask);
                    PurchaseCallback listener = new PurchaseCallback(this, 0);
                    task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
                }
            }
        }
    }
}
