/*
 * Bundles a bitmap with its ForecastOverlay metadata and a cache flag. The label is copied from
 * the overlay's timestamp once, at construction.
 */
package app.aurora;

import android.graphics.Bitmap;

public final class OvalResult {
    public final ForecastOverlay meta;
    public final Bitmap bitmap;
    public final String label;
    public final boolean fromCache;
    public OvalResult(Bitmap bitmap, ForecastOverlay meta, boolean fromCache) {
        this.bitmap = bitmap;
        this.meta = meta;
        this.label = (String)meta.timestamp;
        this.fromCache = fromCache;
    }
}
