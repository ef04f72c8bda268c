/*
 * Draws a small line icon centered in the view, using the panel's dp conversion. It consists of an
 * 18 dp ring with a 1 dp stroke, a 2 dp arc across the top half of an 8 dp wide oval, and a filled
 * rounded rectangle below it.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.welvabex.auroraalerts.HourlyHp60Panel;

public final class WeatherIconView extends View {
    public final HourlyHp60Panel panel;
    public final Paint paint = new Paint(1);

    public WeatherIconView(HourlyHp60Panel panelHp60Panel, Context context) {
        super(context);
        this.panel = panelHp60Panel;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        Paint p = paint;
        p.setColor(Color.rgb(186, 220, 228));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(panel.dpToPx(1));
        canvas.drawCircle(cx, cy, panel.dpToPx(18), p);
        p.setStrokeWidth(panel.dpToPx(2));
        // Starting at 180 degrees with a 180 degree sweep runs clockwise from the left through the
        // top to the right, so only the upper half is drawn.
        canvas.drawArc(cx - panel.dpToPx(4), cy - panel.dpToPx(7), cx + panel.dpToPx(4), cy + panel.dpToPx(4), 180f, 180f, false, p);
        p.setStyle(Paint.Style.FILL);
        // The arc's ends sit at the oval's mid-height, 1.5 dp above centre, just inside this 10 by
        // 9 dp box whose top is 2 dp above centre, so the shapes join.
        canvas.drawRoundRect(cx - panel.dpToPx(5), cy - panel.dpToPx(2), cx + panel.dpToPx(5), cy + panel.dpToPx(7), panel.dpToPx(1), panel.dpToPx(1), p);
    }
}
