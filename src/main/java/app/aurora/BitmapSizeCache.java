package app.aurora;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap {@link LruCache} sized in bytes: mode 0 counts each bitmap's allocation
 * size, any other mode its byte count.
 */
public final class BitmapSizeCache extends LruCache {

    public final int mode;

    /**
     * maxSize is counted in bytes because sizeOf returns byte counts.
     */
    public BitmapSizeCache(int maxSize, int mode) {
        super(maxSize);
        this.mode = mode;
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        switch (mode) {
            // The allocation size can be larger than the byte count when a bitmap's memory is
            // reused at a smaller size.
            case 0: return ((Bitmap) value).getAllocationByteCount();
            default: return ((Bitmap) value).getByteCount();
        }
    }
}
