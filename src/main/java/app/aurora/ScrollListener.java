/*
 * Forwards each scroll change of the view tree to the fragment's updateVisibility, so visibility
 * is recomputed during scrolling.
 */
package app.aurora;

import android.view.ViewTreeObserver;

public final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    public final ForecastChartsFragment owner;

    public ScrollListener(ForecastChartsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onScrollChanged() {
        owner.updateVisibility();
    }
}
