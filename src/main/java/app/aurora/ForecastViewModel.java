/*
 * Drives a frame-by-frame forecast player. A single ForecastState is republished through liveState
 * after each change. The selected frame is loaded from the shared FrameCache and its neighbours
 * are prefetched, and while playing refreshTask is posted on a main-looper handler at the current
 * frame interval. setListening(true) registers for time changes, starts a frame reload and
 * requests the forecast through the shared RequestManager; setListening(false) reverses each of
 * these steps. Counters (selectionSeq, requestId, reloadSeq) are bumped whenever work restarts or
 * stops, and onFrameLoaded discards callbacks whose seq is out of date.
 */
package app.aurora;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.alerts.task.BackgroundTask;
import app.constraints.TimeChangeReceiver;
import app.dispatch.DispatchRunnable;
import app.dispatch.IndexedFactory;
import app.dispatch.TaskRunnable;
import app.prefs.MultiRoleHolder;
import app.work.ReloadTask;

public final class ForecastViewModel extends ViewModel {
    public final Context appContext;
    public final FrameCache frameCache;
    public final TimeChangeReceiver timeChangeReceiver;
    public int dropCount;
    public boolean loadingFrame;
    /**
     * Incremented by reloadFrames and onCleared; each ReloadTask is built with the value current
     * at that moment.
     */
    public int reloadSeq;
    public final RequestManager repository;
    /**
     * Bumped on every forecast load and on stop, so each ResultApplier carries the id that was
     * current when it was created.
     */
    public int requestId;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final MutableLiveData liveState = new MutableLiveData();
    public final ForecastState playerState = new ForecastState();
    /**
     * Random per-instance prefix for FrameCache request tags (".selected", ".near", ".warm"), so
     * cancelling by tag affects only this player's requests.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * Handle for the forecast load in flight. Running its delegate is how a previous load is let
     * go before a new one starts or when listening stops.
     */
    public MultiRoleHolder pendingLoad;
    public boolean autoPlay;
    /**
     * onFrameLoaded ignores any callback whose seq differs from this value. Incrementing it
     * therefore makes every outstanding frame callback stale.
     */
    public int selectionSeq;
    public boolean destroyed;
    public final CarouselTask refreshTask = new CarouselTask(this, 0);
    public final TaskRunnable layoutTask = new TaskRunnable(this, 4);
    public final CarouselTask prefetchTask = new CarouselTask(this, 1);

    /**
     * With skipStoredGroup set, no stored group is read and null is passed on. Otherwise the
     * process-wide BannerGroupStore is created lazily under a class lock in the no-backup files
     * directory, and its stored group is read.
     */
    public final TagLogger createBanner(boolean skipStoredGroup) {
        String bannerGroup;
        if (skipStoredGroup) {
            bannerGroup = null;
        } else {
            Context context = this.appContext;
            BannerGroupStore store;
            synchronized (BannerGroupStore.class) {
                if (BannerGroupStore.instance == null) {
                    BannerGroupStore.instance = new BannerGroupStore(new File(context.getNoBackupFilesDir(), "enlil_banner_experiment_v1"), new IndexedFactory(8));
                }
                store = BannerGroupStore.instance;
            }
            bannerGroup = store.readBannerGroup();
        }
        return SettingsUtils.createCohort(bannerGroup, skipStoredGroup);
    }

    /**
     * Publishes the same mutable ForecastState object each time. postValue may be called from any
     * thread, and observers see the state as it is when the value is delivered. Nothing is
     * published after onCleared.
     */
    public final void scheduleRefresh() {
        if (this.destroyed) {
            return;
        }
        this.liveState.postValue(this.playerState);
    }

    /**
     * Step size 8 gives 81 ms per frame, and any other value (4 by default) gives 163 ms.
     */
    public final long frameIntervalMs() {
        return this.playerState.stepSize == 8 ? 81L : 163L;
    }

    /**
     * Stops playback, clears the resume delay and drops any queued refreshTask, then publishes the
     * stopped state.
     */
    public final void cancelPendingRefresh() {
        ForecastState forecastState = this.playerState;
        forecastState.playing = false;
        forecastState.resumeDelay = 0L;
        this.handler.removeCallbacks(this.refreshTask);
        scheduleRefresh();
    }

    /**
     * Applies a loaded frame only if the player is listening, seq is the latest selection, and key
     * still names the selected point. Otherwise the result is dropped silently.
     */
    public final void onFrameLoaded(String key, BitmapPair frame, int seq, boolean smooth) {
        if (this.destroyed) {
            return;
        }
        ForecastState forecastState = this.playerState;
        if (!forecastState.listening || seq != this.selectionSeq) {
            return;
        }
        SampledSeries sampledSeries = forecastState.series;
        // This catches a frame that arrives after the selected index has moved to a point with
        // different text, even if the seq check passed.
        if (sampledSeries != null && key.equals(((TimestampedText) sampledSeries.points.get(forecastState.selectedIndex)).text)) {
            this.loadingFrame = false;
            if (frame != null) {
                // A previous frame is kept only for a smooth change during playback. resumeDelay
                // is then 95% of the interval, for example (long) (163 × 0.95) = 154 ms at step 4,
                // or 76 ms at step 8; otherwise it is 0.
                BitmapPair previous = smooth && this.playerState.playing ? forecastState.frame : null;
                this.playerState.resumeDelay = previous == null ? 0L : (long) (frameIntervalMs() * 0.95d);
                this.playerState.frame = frame;
                this.playerState.frameKey = key;
                this.playerState.failed = false;
                if (this.playerState.playing) {
                    // While playing, the next refreshTask is queued only once the frame has
                    // arrived, so slow loads stretch playback instead of skipping frames.
                    this.handler.removeCallbacks(this.refreshTask);
                    this.handler.postDelayed(this.refreshTask, frameIntervalMs());
                }
            } else {
                // A null frame marks the selection as failed and stops playback.
                forecastState.failed = true;
                cancelPendingRefresh();
            }
            scheduleRefresh();
        }
    }

    /**
     * Bumps reloadSeq, drops any queued prefetchTask, and runs a ReloadTask carrying the new seq
     * on LocationStore's executor.
     */
    public final void reloadFrames() {
        int seq = this.reloadSeq + 1;
        this.reloadSeq = seq;
        this.handler.removeCallbacks(this.prefetchTask);
        LocationStore.executor.execute(new ReloadTask(seq, 1, this));
    }

    /**
     * Does nothing until a series exists. index must be a valid position in series.points, or get
     * throws.
     */
    public final void selectFrame(int index, boolean smooth) {
        ForecastState forecastState = this.playerState;
        if (forecastState.series == null) {
            return;
        }
        forecastState.lastUpdate = System.currentTimeMillis();
        this.playerState.selectedIndex = index;
        this.playerState.failed = false;
        TimestampedText timestampedText = (TimestampedText) this.playerState.series.points.get(index);
        ForecastState state = this.playerState;
        if (!state.metaLoaded) {
            // selectedFraction is derived from the point's timestamp only while metaLoaded is
            // false.
            state.selectedFraction = state.series.fractionAt(timestampedText.timestamp);
        }
        // Cancelling both tags before the new request drops the previous selection's main and
        // prefetch loads. The bumped seq makes any of them that still complete get ignored.
        int seq = this.selectionSeq + 1;
        this.selectionSeq = seq;
        this.frameCache.cancel(this.sessionId + ".selected");
        this.frameCache.cancel(this.sessionId + ".near");
        this.handler.removeCallbacks(this.refreshTask);
        this.playerState.resumeDelay = 0L;
        // loadingFrame stays true until onFrameLoaded accepts the frame. setStepSize reads it to
        // avoid scheduling playback while a frame is pending.
        this.loadingFrame = true;
        FrameCache cache = this.frameCache;
        String text = timestampedText.text;
        BitmapPair cached;
        // The memory cache is read under the cache's own lock. A hit is delivered synchronously
        // below with the same seq, so it passes the staleness check.
        synchronized (cache) {
            cached = (BitmapPair) cache.memoryCache.get(text);
        }
        scheduleRefresh();
        if (cached != null) {
            onFrameLoaded(timestampedText.text, cached, seq, smooth);
        } else {
            this.frameCache.request(timestampedText.text, this.sessionId + ".selected", 0, new ItemData(this, timestampedText, seq, smooth));
        }
        // Prefetch neighbouring frames, looking further ahead while playing.
        boolean playing = this.playerState.playing;
        // Example with 10 points at index 5: while playing, it requests 6 to 9 ahead (steps 5 to 8
        // fall past the end) and 4 and 3 behind. When paused, it requests 6 to 9 and 4 down to 1.
        int ahead = playing ? 8 : 4;
        int behind = playing ? 2 : 4;
        for (int step = 1; step <= Math.max(ahead, behind); step++) {
            if (step <= ahead) {
                int next = index + step;
                if (next < this.playerState.series.points.size()) {
                    this.frameCache.request(((TimestampedText) this.playerState.series.points.get(next)).text, this.sessionId + ".near", 1, null);
                }
            }
            if (step <= behind) {
                int prev = index - step;
                if (prev >= 0) {
                    this.frameCache.request(((TimestampedText) this.playerState.series.points.get(prev)).text, this.sessionId + ".near", 1, null);
                }
            }
        }
    }

    public final void setStepSize(int stepSize) {
        // Only step sizes 4 and 8 are accepted; any other value leaves the state unchanged.
        if (stepSize != 4 && stepSize != 8) {
            return;
        }
        this.playerState.stepSize = stepSize;
        // While a frame is loading, the reschedule is left to onFrameLoaded, which posts
        // refreshTask with the new interval once the frame arrives.
        if (this.playerState.playing && !this.loadingFrame) {
            this.handler.removeCallbacks(this.refreshTask);
            this.handler.postDelayed(this.refreshTask, frameIntervalMs());
        }
        scheduleRefresh();
    }

    public final void setListening(boolean listening) {
        if (this.destroyed) {
            return;
        }
        ForecastState forecastState = this.playerState;
        // Returning when the state is unchanged keeps registerReceiver and unregisterReceiver
        // paired. unregisterReceiver throws for a receiver that is not registered.
        if (forecastState.listening == listening) {
            return;
        }
        forecastState.listening = listening;
        if (listening) {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
            intentFilter.addAction("android.intent.action.TIME_SET");
            int sdk = Build.VERSION.SDK_INT;
            // Flag 4 is Context.RECEIVER_NOT_EXPORTED (API 33); older releases have no flag.
            if (sdk >= 33) {
                this.appContext.registerReceiver(this.timeChangeReceiver, intentFilter, 4);
            } else {
                this.appContext.registerReceiver(this.timeChangeReceiver, intentFilter);
            }
            // Listening (re)starts here: it stamps lastUpdate, queues a DispatchRunnable on the
            // cache's writeExecutor, and starts a frame reload before the forecast request.
            this.playerState.lastUpdate = System.currentTimeMillis();
            this.frameCache.writeExecutor.execute(new DispatchRunnable(this.frameCache, 8));
            reloadFrames();
            if (this.playerState.listening && !this.destroyed) {
                cancelPendingRefresh();
                // Playback is stopped and the previous load's delegate is run before the new id is
                // issued and a new load is registered.
                MultiRoleHolder previousLoad = this.pendingLoad;
                if (previousLoad != null) {
                    ((Runnable) previousLoad.delegate).run();
                }
                int id = this.requestId + 1;
                this.requestId = id;
                ForecastState state = this.playerState;
                state.loading = true;
                state.loaded = false;
                scheduleRefresh();
                RequestManager requestManager = this.repository;
                ResultApplier requestProcessor = new ResultApplier(this, id);
                MultiRoleHolder load;
                // The RequestManager lock covers the cache-age check, the creation of the shared
                // request and the waiter registration. Concurrent callers therefore either get the
                // recent series or join the single in-flight request.
                synchronized (requestManager) {
                    Object waiterKey = new Object();
                    long now = System.currentTimeMillis();
                    SampledSeries sampledSeries = requestManager.currentRequest;
                    if (sampledSeries != null && now >= sampledSeries.startTime && now - sampledSeries.startTime < 900000L) {
                        // A forecast fetched within the last 15 minutes is delivered directly.
                        requestManager.mainHandler.post(new app.constraints.PostedTask(12, requestProcessor, sampledSeries));
                        load = new MultiRoleHolder(new ToggleAction(2), 10);
                    } else {
                        // At most one ReceiptRequest is in flight at a time: the first caller
                        // creates it and submits it to the executor, and later callers only add
                        // themselves as waiters.
                        if (requestManager.requestState == null) {
                            ReceiptRequest created = requestManager.requestState = new ReceiptRequest(0);
                            requestManager.executor.execute(new app.constraints.TaskRunnable(13, requestManager, created));
                        }
                        ReceiptRequest receiptRequest = requestManager.requestState;
                        ((LinkedHashMap) receiptRequest.waiters).put(waiterKey, requestProcessor);
                        load = new MultiRoleHolder(new BackgroundTask(6, requestManager, receiptRequest, waiterKey), 10);
                    }
                }
                // The holder stored here is what the next setListening call will run before
                // replacing it.
                this.pendingLoad = load;
            }
            // layoutTask is posted after all loading has started, and it is posted even if the
            // guarded block above was skipped.
            this.handler.post(this.layoutTask);
        } else {
            // When listening stops, the receiver is removed, playback is cancelled, every sequence
            // counter is advanced so in-flight callbacks are ignored, and all three tagged cache
            // requests and both queued tasks are dropped.
            this.appContext.unregisterReceiver(this.timeChangeReceiver);
            cancelPendingRefresh();
            this.playerState.metaLoaded = false;
            this.autoPlay = false;
            this.dropCount++;
            this.requestId++;
            this.selectionSeq++;
            // Running the pending load's delegate before clearing the field ensures a late result
            // of that load is not left registered.
            MultiRoleHolder previousLoad = this.pendingLoad;
            if (previousLoad != null) {
                ((Runnable) previousLoad.delegate).run();
            }
            this.pendingLoad = null;
            this.playerState.loading = false;
            this.frameCache.cancel(this.sessionId + ".selected");
            this.frameCache.cancel(this.sessionId + ".near");
            this.frameCache.cancel(this.sessionId + ".warm");
            this.handler.removeCallbacks(this.layoutTask);
            this.handler.removeCallbacks(this.prefetchTask);
            this.loadingFrame = false;
        }
        scheduleRefresh();
    }

    @Override
    public final void onCleared() {
        // setListening must run before destroyed is set, because it returns immediately once
        // destroyed is true.
        setListening(false);
        this.destroyed = true;
        // After this increment, reloadSeq no longer equals the seq given to any queued ReloadTask.
        // The final handler call drops every message and callback still queued.
        this.reloadSeq++;
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * The FrameCache is a process-wide singleton in the cache directory. It is created under a
     * class lock, and its component callbacks are registered only when it is first created. The
     * application context is kept so the ViewModel does not hold an Activity.
     */
    public ForecastViewModel(Context context) {
        FrameCache frameCache;
        RequestManager instance = RequestManager.instance;
        synchronized (FrameCache.class) {
            if (FrameCache.instance == null) {
                FrameCache.instance = new FrameCache(new File(context.getCacheDir(), "EnlilFrames-v2"));
                context.getApplicationContext().registerComponentCallbacks(FrameCache.instance);
            }
            frameCache = FrameCache.instance;
        }
        FrameCache cache = frameCache;
        this.timeChangeReceiver = new TimeChangeReceiver(this, 1);
        this.appContext = context.getApplicationContext();
        this.repository = instance;
        this.frameCache = cache;
        this.playerState.lastUpdate = System.currentTimeMillis();
        // selectedIndex -1 means no frame is selected yet. Step size 4 gives the 163 ms default
        // interval.
        this.playerState.selectedIndex = -1;
        this.playerState.stepSize = 4;
    }
}
