/*
 * Caps its width at 840 dp, converted to pixels with the display density, and measures at exactly
 * that width, passing the height spec through unchanged.
 */
package app.aurora;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class MaxWidthFrameLayout extends FrameLayout {

    public MaxWidthFrameLayout(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int size2, int spec) {
        float density = getResources().getDisplayMetrics().density;
        // For example, a density of 2.0 gives a 1680 px cap, and a parent offering 1080 px yields
        // 1080 px.
        int maxWidth = Math.round(density * 840.0F);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.min(maxWidth, View.MeasureSpec.getSize(size2)),
                View.MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, spec);
    }
}
