/*
 * Caps a LinearLayout's measured height at 86% of the display height. The mode chosen at
 * construction decides whether the parent's height limit is also respected.
 */
package app.aurora;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class HeightLimitedLayout extends LinearLayout {
    public final int mode;

    public HeightLimitedLayout(final Context context, final int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public final void onMeasure(final int n, final int n2) {
        switch (this.mode) {
            case 1:
                // Mode 1 ignores the parent's height spec and always measures at most 86% of the
                // screen.
                super.onMeasure(n, View.MeasureSpec.makeMeasureSpec((int)(this.getResources().getDisplayMetrics().heightPixels * 0.86f), Integer.MIN_VALUE));
                return;
            default: {
                final int size = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.86f);
                // An UNSPECIFIED parent spec gets the 86% cap, and otherwise the smaller of the
                // cap and the parent size. For example, a 2000 px screen gives 1720, and a parent
                // limit of 1500 wins. Integer.MIN_VALUE is the AT_MOST mode.
                super.onMeasure(n, View.MeasureSpec.makeMeasureSpec((View.MeasureSpec.getMode(n2) == 0) ? size : Math.min(size, View.MeasureSpec.getSize(n2)), Integer.MIN_VALUE));
            }
        }
    }
}
