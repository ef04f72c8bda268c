/*
 * Loads aurora oval frames for AuroraOvalMapActivity in two stages of one Runnable. Stage 0 wraps
 * the same activity, cache flag and request id in a stage-1 task and submits it to the activity's
 * jobRegistry. Stage 1 reads the latest result under OvalCache.LOCK, posts it to the activity's
 * handler, then decodes its frames on the same thread. A failure posts a status runnable instead;
 * the request id travels with every posted runnable.
 */
package app.aurora;

import android.os.Handler;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.util.List;

// Stage 0 queues stage 1 on the activity's job queue; stage 1 loads the frames and posts the result.
public final class ForecastLoadTask implements Runnable {
    /**
     * 0 only queues; any other value does the loading.
     */
    public final int stage;
    public final AuroraOvalMapActivity activity;
    /**
     * Handed to loadLatest unchanged.
     */
    public final boolean fromCache;
    public final int requestId;

    public ForecastLoadTask(AuroraOvalMapActivity activity, boolean fromCache, int requestId, int stage) {
        this.stage = stage;
        this.activity = activity;
        this.fromCache = fromCache;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.stage) {
            case 0:
                int defaultIndex = AuroraOvalMapActivity.DEFAULT_INDEX;
                AuroraOvalMapActivity aom = this.activity;
                ForecastLoadTask nested = new ForecastLoadTask(aom, this.fromCache, this.requestId, 1);
                aom.jobRegistry.submit(nested);
                return;
            default:
                boolean cached = this.fromCache;
                int loadRequest = this.requestId;
                AuroraOvalMapActivity aom2 = this.activity;
                Handler h = aom2.handler;
                try {
                    OvalCache store = aom2.frameStore;
                    OvalResult loaded;
                    // Loads are serialized with any other code holding OvalCache.LOCK; the lock is
                    // released before posting.
                    synchronized (OvalCache.LOCK) {
                        loaded = store.loadLatest(cached);
                    }
                    // The result goes to the main thread before decoding starts, and decoding then
                    // runs on this worker thread.
                    h.post(new DispatchRunnable(aom2, loadRequest, 0, loaded));
                    aom2.decodeFrames(loadRequest, (List) loaded.meta.frames);
                    return;
                } catch (Exception | OutOfMemoryError e) {
                    h.post(new MapStatusRunnable(aom2, loadRequest, 1));
                    return;
                }
        }
    }
}
