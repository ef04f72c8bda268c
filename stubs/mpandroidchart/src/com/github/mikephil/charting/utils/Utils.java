// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.Utils (only the members the app calls).
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {
    private Utils() {}

    /** Converts dp to pixels with the system display density. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
