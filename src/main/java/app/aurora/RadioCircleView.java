/*
 * Draws the radio indicator for a plan row: a 10 dp stroked ring, plus a 7.4 dp filled dot in the
 * same color when selected. The ring color also switches on selection.
 */
package app.aurora;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.welvabex.auroraalerts.ProPaywallActivity;

public final class RadioCircleView extends View {
    /**
     * This is a plain field, so changing it shows nothing until the view is invalidated and
     * redrawn.
     */
    public boolean selected;
    public final ProPaywallActivity activity;
    /**
     * Flag 1 is ANTI_ALIAS_FLAG, which smooths the circle edges.
     */
    public final Paint paint = new Paint(1);

    public RadioCircleView(ProPaywallActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        Paint p = this.paint;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(activity.dpToPx(1.6f));
        p.setColor(selected ? -657153 : -8481890);
        canvas.drawCircle(cx, cy, activity.dpToPx(10), p);
        if (selected) {
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, activity.dpToPx(7.4f), p);
        }
    }
}
