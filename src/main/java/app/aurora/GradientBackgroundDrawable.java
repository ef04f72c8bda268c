/*
 * Gradient drawable that passes orientation and colors straight to GradientDrawable and adds
 * nothing else.
 */
package app.aurora;

import android.graphics.drawable.GradientDrawable;

public final class GradientBackgroundDrawable extends GradientDrawable {
    public GradientBackgroundDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        super(orientation, colors);
    }
}
