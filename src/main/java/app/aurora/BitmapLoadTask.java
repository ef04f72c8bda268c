/*
 * Loads one map tile and hands the result back to TileMapView. Kind 0 only wraps the same tile in
 * a kind-1 task and submits it through the view's tileIndex. Kind 1 does the work: it reads the
 * cached PNG from tileDir, refreshes it when stale, falls back to a fresh download, and posts the
 * bitmap or the failure to the view's UI thread.
 */
package app.aurora;

import android.graphics.Bitmap;

import com.welvabex.auroraalerts.R;

import java.io.File;

public final class BitmapLoadTask implements Runnable {
    public final int kind;
    public final TileMapView view;
    public final String tileKey;
    public final int zoom;
    public final int tileX;
    public final int tileY;

    /**
     * The last argument is the kind; tileKey names both the cache file and the entry in the view's
     * fetching, retryAfter and tileCache maps.
     */
    public BitmapLoadTask(TileMapView tileMapView, String str, int i, int i2, int i3, int i4) {
        this.kind = i4;
        this.view = tileMapView;
        this.tileKey = str;
        this.zoom = i;
        this.tileX = i2;
        this.tileY = i3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                enqueueLoad();
                return;
            default:
                loadTile();
        }
    }

    private void enqueueLoad() {
        TileMapView tileMapView = this.view;
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(tileMapView, this.tileKey, zoom, tileX, tileY, 1);
        tileMapView.tileIndex.runTracked(bitmapLoadTask);
    }

    private void loadTile() {
        TileMapView tileMapView = this.view;
        String str = this.tileKey;
        File file = new File(tileMapView.tileDir, str + ".png");
        Bitmap bitmap = null;
        try {
            // The cache read and every download share the same 524288-byte cap. Any exception or
            // OutOfMemoryError leaves bitmap as it was: null if the cached read failed, otherwise
            // the cached tile.
            bitmap = TileMapView.decodeTile(OvalCache.readCapped(file, 524288));
            // Cached tiles older than a week are downloaded again
            if (System.currentTimeMillis() - file.lastModified() >= 604800000L) {
                byte[] downloadTile = HttpClient.postForm(524288, 15000, tileMapView.getResources()
                        .getString(R.string.tile_url, Integer.valueOf(zoom), Integer.valueOf(tileX), Integer.valueOf(tileY)));
                Bitmap decodeTile = TileMapView.decodeTile(downloadTile);
                // A stale tile whose refresh fails is still shown from cache. The file is
                // rewritten only when the new bytes decode, and a failed write still keeps the new
                // bitmap.
                if (decodeTile != null) {
                    try {
                        OvalCache.writeAtomic(file, downloadTile);
                    } catch (Exception | OutOfMemoryError ignored) {
                    }
                    bitmap = decodeTile;
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
        // An interrupted thread skips the fallback download, so a cancelled load ends as a failure
        // without network work.
        if (bitmap == null && !Thread.currentThread().isInterrupted()) {
            try {
                byte[] downloadTile = HttpClient.postForm(524288, 15000, tileMapView.getResources()
                        .getString(R.string.tile_url, Integer.valueOf(zoom), Integer.valueOf(tileX), Integer.valueOf(tileY)));
                bitmap = TileMapView.decodeTile(downloadTile);
                if (bitmap != null) {
                    OvalCache.writeAtomic(file, downloadTile);
                }
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
        final Bitmap tile = bitmap;
        tileMapView.post(() -> {
            // A failed tile is released from fetching and kept from retrying for 60 s.
            tileMapView.fetching.remove(str);
            if (tile == null) {
                tileMapView.retryAfter.put(str, System.currentTimeMillis());
                return;
            }
            tileMapView.tileCache.put(str, tile);
            tileMapView.invalidate();
        });
    }
}
