/*
 * Measures a FrameLayout at exactly its parent's width or 840dp, whichever is smaller, using the
 * Enlil activity's dp conversion; height passes through unchanged.
 */
package app.aurora;

import android.view.View;
import android.widget.FrameLayout;

import com.welvabex.auroraalerts.EnlilForecastActivity;

import java.lang.ref.WeakReference;

// Limits the measured width to 840dp.
public final class MaxWidthFrameLayout2 extends FrameLayout {
    public final EnlilForecastActivity activity;

    /**
     * The first activity supplies dp conversion; the second is the view's context.
     */
    public MaxWidthFrameLayout2(EnlilForecastActivity activity, EnlilForecastActivity context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WeakReference current = EnlilForecastActivity.current;
        int maxw = this.activity.dp(840);
        // 1073741824 is MeasureSpec.EXACTLY; for example 1080px at density 3 stays 1080, while
        // 2000px at density 1 becomes 840.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(widthMeasureSpec), maxw), 1073741824), heightMeasureSpec);
    }
}
