/*
 * Fetches one oval frame bitmap on a worker thread for AuroraOvalMapActivity and posts it to the
 * main handler, with the request id, zoom level and key, for AuroraMapUpdater. The activity's
 * bitmap cache is checked first and filled on a miss. Failures post a status runnable instead.
 */
package app.aurora;

import android.graphics.Bitmap;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

// Loads one frame bitmap (cached when possible) and posts it back, unless the request is stale.
public final class TileLoadTask implements Runnable {
    public final AuroraOvalMapActivity activity;
    public final int requestId;
    public final LabeledValue tileKey;
    public final int zoomLevel;

    public TileLoadTask(AuroraOvalMapActivity aom, int requestId, LabeledValue tileKey, int zoomLevel) {
        this.activity = aom;
        this.requestId = requestId;
        this.tileKey = tileKey;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public final void run() {
        AuroraOvalMapActivity aom = this.activity;
        int loadRequest = this.requestId;
        LabeledValue key = this.tileKey;
        int scale = this.zoomLevel;
        // A destroyed activity or a newer frame request (frameRequestId moved on) makes this task
        // do nothing.
        if (aom.destroyed || loadRequest != aom.frameRequestId) return;
        try {
            Bitmap cached = (Bitmap) aom.bitmapCache.get(key.value);
            if (cached == null) {
                cached = aom.frameStore.loadOval(key, true);
                // The loaded bitmap is cached under key.value, so later tasks for the same value
                // skip the load.
                aom.bitmapCache.put(key.value, cached);
            }
            aom.handler.post(new AuroraMapUpdater(aom, loadRequest, cached, scale, key));
        } catch (Exception | OutOfMemoryError e) {
            aom.handler.post(new MapStatusRunnable(aom, loadRequest, 0));
        }
    }
}
