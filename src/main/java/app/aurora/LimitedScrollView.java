/*
 * Scroll view whose height is capped at a share of the screen height chosen by mode;
 * Integer.MIN_VALUE is MeasureSpec.AT_MOST, so shorter content still wraps.
 */
package app.aurora;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class LimitedScrollView extends ScrollView {
    public final int mode;

    public LimitedScrollView(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (mode) {
            case 0: {
                // Mode 0 caps the height at 85% of the display and ignores the parent's limit: a
                // 2000 px screen gives at most 1700 px.
                int min = (int) (getResources().getDisplayMetrics().heightPixels * 0.85f);
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(min, Integer.MIN_VALUE));
                return;
            }
            default: {
                int min1 = (int) (getResources().getDisplayMetrics().heightPixels * 0.62);
                int mode1 = View.MeasureSpec.getMode(heightMeasureSpec);
                // Other modes cap at 62%, also bounded by the parent's size unless the spec is
                // UNSPECIFIED; for example, a 2000 px screen with a 1000 px parent gives min(1240,
                // 1000) = 1000.
                int measuredHeightAndState = mode1 == MeasureSpec.UNSPECIFIED ? min1 : Math.min(min1, View.MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredHeightAndState, Integer.MIN_VALUE));
                return;
            }
        }
    }
}
