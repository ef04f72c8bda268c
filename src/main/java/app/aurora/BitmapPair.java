/*
 * Holds two bitmaps as one value; neither field is checked for null.
 */
package app.aurora;

import android.graphics.Bitmap;

/**
 * Immutable holder of two bitmaps.
 */
public final class BitmapPair {
    public final Bitmap first;
    public final Bitmap second;

    public BitmapPair(Bitmap a, Bitmap b) {
        this.first = a;
        this.second = b;
    }
}
