// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.MPPointF: a point used as a label anchor.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointF getInstance(float x, float y) {
        return new MPPointF(x, y);
    }

    /** The stand-in keeps no pool, so there is nothing to give back. */
    public static void recycleInstance(MPPointF instance) {
    }
}
