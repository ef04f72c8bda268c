/*
 * Draws an eight-slot forecast chart. Each slot has a Kp bar, coloured by level on a scale from 0
 * to ForecastResult.maxScale, and an hp60 point on a fixed 0 to 100 scale shown on the right axis.
 * onDraw draws nothing unless there are exactly eight points, the view has a size, the plot area
 * is positive and maxScale is finite and positive. Sizes use density for dp values and
 * scaledDensity for text-related values, including the top and bottom margins. onMeasure asks for
 * room for eight time labels and a height that grows with maxScale.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class KpChartView extends View {
    /**
     * Series name shown in the legend and as the left axis title.
     */
    public String label = "Hp60";
    /**
     * Expected to hold eight ForecastPoint items; any other size makes onDraw draw nothing.
     */
    public List points = Collections.EMPTY_LIST;
    /**
     * Paint(1) turns on anti-aliasing; this single paint is reconfigured for every element drawn.
     */
    public final Paint paint = new Paint(1);
    public final int accentColor = Color.rgb(166, 219, 255);
    public final int gridColor = Color.rgb(181, 207, 224);
    public final float density = getResources().getDisplayMetrics().density;
    public final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

    public KpChartView(Context context) {
        super(context);
        setId(2131362134);
        setFocusable(true);
    }

    /**
     * Picks a fully saturated hue by Kp: below 4 gives 108 degrees (green), from 4 to below 5
     * gives 54 (yellow), and 5 or more gives 0 (red); for example, 4.3 gives 54.
     */
    public static int colorForKp(double kp) {
        return Color.HSVToColor(new float[]{kp < 4.0d ? 108.0f : kp < 5.0d ? 54.0f : 0.0f, 1.0f, 1.0f});
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.points.size() != 8) {
            return;
        }
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Paint paint = this.paint;
        paint.setTypeface(Typeface.create("sans-serif", 0));
        float sp = this.scaledDensity;
        float smallText = sp * 10.0f;
        paint.setTextSize(smallText);
        // The left margin leaves room for a three-digit label plus the legend inset; the right
        // margin leaves room for a three-digit label plus 12 dp.
        float measureText = paint.measureText("100");
        float dp = this.density;
        float legendInset = 14.0f * dp;
        float left = measureText + legendInset;
        float right = getWidth() - paint.measureText("100") - dp * 12.0f;
        // Top and bottom margins scale with text size so the labels fit at any font scale; at
        // scaledDensity 2 the plot starts 96 px down.
        float top = 48.0f * sp;
        float bottom = getHeight() - 29.0f * sp;
        float chartWidth = right - left;
        float chartHeight = bottom - top;
        double maxScale = ForecastResult.maxScale(this.points);
        // A zero, negative, NaN or infinite maxScale would break the per-unit scaling below, so
        // nothing is drawn.
        if (chartWidth <= 0.0f || chartHeight <= 0.0f || Double.isNaN(maxScale) || Double.isInfinite(maxScale) || maxScale <= 0.0d) {
            return;
        }
        // Legend: Kp dot and series label, then the second series dot and label
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(-1);
        paint.setTextSize(12.0f * sp);
        paint.setColor(colorForKp(2.0d));
        float dash = 4.0f * dp;
        float legendY = sp * 16.0f;
        float dotRadius = dp * 3.5f;
        // The legend dot uses the colour for Kp 2, the lowest band.
        canvas.drawCircle(dash + left, legendY, dotRadius, paint);
        paint.setColor(-1);
        float legendBaseline = sp * 20.0f;
        canvas.drawText(this.label, legendInset + left, legendBaseline, paint);
        // The second legend entry starts 32 dp past the end of the label text, so a longer label
        // pushes it right.
        float secondDotX = 32.0f * dp + (paint.measureText(this.label) + left);
        paint.setColor(this.accentColor);
        canvas.drawCircle(secondDotX, legendY, dotRadius, paint);
        paint.setColor(-1);
        canvas.drawText(getResources().getString(2131951807), 10.0f * dp + secondDotX, legendBaseline, paint);
        // Axis titles above the left and right scales
        paint.setTextSize(smallText);
        paint.setColor(this.gridColor);
        float axisInset = dp * 6.0f;
        float axisTitleY = top - 17.0f * sp;
        canvas.drawText(this.label, axisInset, axisTitleY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(getResources().getString(2131951807), getWidth() - axisInset, axisTitleY, paint);
        paint.setStrokeWidth(dp);
        paint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0f));
        // One dashed grid line and label per whole unit from 0 to maxScale: 9 gives ten lines,
        // while 8.5 stops at 8 and gives nine.
        for (int i = 0; i <= maxScale; i++) {
            float y = bottom - i * chartHeight / (float) maxScale;
            paint.setColor(Color.argb(50, 180, 208, 228));
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(this.gridColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            String valueOf = String.valueOf(i);
            float ascent = paint.ascent();
            // Subtracting half of descent plus ascent centres the digits vertically on the grid
            // line.
            canvas.drawText(valueOf, left - 7.0f * dp, y - (paint.descent() + ascent) / 2.0f, paint);
        }
        float slotWidth = chartWidth / 8.0f;
        for (int i = 0; i < 8; i++) {
            // Slot centres sit half a slot in: a chart width of 400 gives slots of 50 and centres
            // at 25, 75 and so on to 375, measured from left.
            float x = (i + 0.5f) * slotWidth + left;
            paint.setColor(Color.argb(50, 180, 208, 228));
            canvas.drawLine(x, top, x, bottom, paint);
        }
        // Removing the dash effect makes the bars, the hp60 line and the frame solid.
        paint.setPathEffect(null);
        // Right-hand percentage scale
        for (int i = 0; i <= 100; i += 20) {
            paint.setColor(this.gridColor);
            paint.setTextAlign(Paint.Align.LEFT);
            String valueOf = String.valueOf(i);
            float ascent = paint.ascent();
            canvas.drawText(valueOf, axisInset + right, bottom - i * chartHeight / 100.0f - (paint.descent() + ascent) / 2.0f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 8; i++) {
            ForecastPoint point = (ForecastPoint) this.points.get(i);
            float x = (i + 0.5f) * slotWidth + left;
            paint.setTextSize(smallText);
            paint.setColor(this.gridColor);
            TimeZone zone = TimeZone.getDefault();
            Locale locale = getResources().getConfiguration().locale;
            // Each slot builds a formatter with the device's default time zone and the current
            // locale, so times follow the user's settings.
            DateFormat format = new SimpleDateFormat("HH:mm", locale);
            format.setTimeZone(zone);
            canvas.drawText(format.format(new Date(point.timeMillis)), x, legendBaseline + bottom, paint);
            paint.setTextSize(11.0f * sp);
            Double kp = point.kp;
            // A missing Kp value shows a dash just above the axis instead of a bar.
            if (kp == null) {
                paint.setColor(this.gridColor);
                canvas.drawText("—", x, bottom - 7.0f * sp, paint);
            } else {
                float barTop = bottom - kp.floatValue() * chartHeight / (float) maxScale;
                paint.setColor(colorForKp(kp.doubleValue()));
                Path path = new Path();
                // The corner radius is capped at 3 dp and at half the bar height, so a bar 4 px
                // tall gets 2 px corners.
                float min = Math.min(3.0f * dp, Math.max(0.0f, (bottom - barTop) / 2.0f));
                // Each bar spans 60 percent of its slot, centred on the slot.
                float halfBar = 0.3f * slotWidth;
                // Only the top corners of the bar are rounded
                path.addRoundRect(new RectF(x - halfBar, barTop, halfBar + x, bottom), new float[]{min, min, min, min, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
                canvas.drawPath(path, paint);
                paint.setColor(-1);
                canvas.drawText(ForecastResult.formatNumber(kp.doubleValue(), getResources().getConfiguration().locale), x, barTop - 5.0f * sp, paint);
            }
        }
        paint.setColor(this.accentColor);
        paint.setStrokeWidth(1.5f * dp);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // hp60 uses the right-hand 0 to 100 scale; a segment joins a point to its left neighbour
        // only when both have values, so gaps break the line.
        for (int i = 0; i < 8; i++) {
            Double hp60 = ((ForecastPoint) this.points.get(i)).hp60;
            if (hp60 != null) {
                float x = (i + 0.5f) * slotWidth + left;
                float y = bottom - hp60.floatValue() * chartHeight / 100.0f;
                if (i > 0) {
                    int previous = i - 1;
                    if (((ForecastPoint) this.points.get(previous)).hp60 != null) {
                        canvas.drawLine(x - slotWidth, bottom - ((ForecastPoint) this.points.get(previous)).hp60.floatValue() * chartHeight / 100.0f, x, y, paint);
                    }
                }
                canvas.drawCircle(x, y, 2.8f * dp, paint);
            }
        }
        paint.setColor(this.gridColor);
        paint.setStrokeWidth(dp);
        // The frame is drawn last so it sits on top of the bars and grid lines.
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(right, top, right, bottom, paint);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        Paint paint = this.paint;
        float sp = this.scaledDensity;
        paint.setTextSize(10.0f * sp);
        float measureText = paint.measureText("00:00");
        float dp = this.density;
        // The width allows 72 sp of margins plus eight time labels, each padded by 5 dp.
        int width = (int) Math.ceil(72.0f * sp + (5.0f * dp + measureText) * 8.0f);
        // The plot gets at least 125 dp or 12 sp per scale unit, plus 74 sp for the legend and
        // labels; with maxScale 9 and both densities 1 that is max(125, 108) + 74 = 199.
        int height = (int) Math.ceil(Math.max(dp * 125.0f, ForecastResult.maxScale(this.points) * 12.0d * sp) + sp * 74.0f);
        // resolveSize lets the parent's measure specs limit or override the requested size.
        setMeasuredDimension(View.resolveSize(width, widthSpec), View.resolveSize(height, heightSpec));
    }
}
