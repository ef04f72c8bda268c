/*
 * Layout-change listener that dispatches on a type code, casting its target to the class that code
 * expects. Type 0 refreshes chart visibility and type 1 repositions chart labels. Other types post
 * follow-up work, but only when the bounds actually moved.
 */
package app.aurora;

import android.view.View;

import app.dispatch.DispatchRunnable;

public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {
    public final int type;
    public final Object target;

    public LayoutChangeDispatcher(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int i = this.type;
        // The target must match the type code, otherwise the cast below throws ClassCastException.
        Object obj = this.target;
        switch (i) {
            case 0:
                ((ForecastChartsFragment) obj).updateVisibility();
                break;
            case 1:
                ((ChartControlsView) obj).updateLabelPosition();
                break;
            default:
                // material's CarouselLayoutManager (not in material 1.4.0); no app caller uses this kind.
                Object clm = obj;
                // When all four edges are unchanged the pass is a plain relayout, so nothing is
                // posted.
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                    break;
                } else {
                    // Posting defers the work until the current layout pass has finished.
                    v.post(new DispatchRunnable(clm, 28));
                    break;
                }
        }
    }
}
