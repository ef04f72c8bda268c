/*
 * Draws its own gauge over SpeedView's data without calling the library's onDraw. The gauge is a
 * 270-degree arc starting at 135 degrees, cut into the library's sections. Each section is drawn
 * faint and then filled in full color up to the current speed's fraction, with a centered value
 * and unit below. updateSpeed stores a locale-formatted whole number for display, separate from
 * the clamped needle value. Until data is available the arcs stay unfilled and a placeholder
 * string is shown.
 */
package com.welvabex.auroraalerts;

import com.github.anastr.speedviewlib.SpeedView;

import com.github.anastr.speedviewlib.components.Section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class ForecastSpeedView extends SpeedView {
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint arcPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final RectF arcBounds = new RectF();

    public String formattedData;
    public boolean dataAvailable;

    public ForecastSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.arcPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The gauge uses a square of the smaller side, anchored at the top-left.
        float size = (float) Math.min(this.getWidth(), this.getHeight());
        float stroke = 0.105f * size;
        // Insets the arc so the thick stroke stays inside the square. At size 400 the stroke is 42
        // and the margin is 10 + 21 = 31.
        float margin = 0.025f * size + stroke / 2.0f;
        this.arcBounds.set(margin, margin, size - margin, size - margin);
        this.arcPaint.setStrokeWidth(stroke);
        // The current speed as a fraction from 0 to 1 of the min-max range, clamped.
        float target = Math.max(0.0f, Math.min(1.0f, (this.getSpeed() - this.getMinSpeed()) / (this.getMaxSpeed() - this.getMinSpeed())));

        for (Section section : this.getSections()) {
            int color = section.getColor();
            this.arcPaint.setColor(Color.argb(
                    55, Color.red(color), Color.green(color), Color.blue(color)));
            // Section offsets are fractions of the 270-degree sweep. A section from 0.5 to 0.75
            // starts at 270 degrees and sweeps 67.5.
            float start = 135.0f + section.getStartOffset() * 270.0f;
            float sweep = 270.0f * (section.getEndOffset() - section.getStartOffset());
            canvas.drawArc(this.arcBounds, start, sweep, false, this.arcPaint);
            if (this.dataAvailable && target > section.getStartOffset()) {
                // The fill stops at the target inside the section it falls in. A target of 0.6 in
                // that section fills 27 degrees.
                float filledSweep = 270.0f * (Math.min(target, section.getEndOffset()) - section.getStartOffset());
                this.arcPaint.setColor(color);
                canvas.drawArc(this.arcBounds, start, filledSweep, false, this.arcPaint);
            }
        }

        if (this.getSpeedTextSize() > 0.0f) {
            String speedText;
            this.textPaint.setColor(this.getSpeedTextColor());
            this.textPaint.setTextSize(this.getSpeedTextSize());
            if (this.dataAvailable) {
                speedText = this.formattedData != null ? this.formattedData : this.getSpeedText().toString();
            } else {
                // Without data the string resource is shown in place of a number.
                speedText = this.getResources().getString(R.string.textview_pdt_desc);
            }

            float cx = size / 2.0f;
            // The value's baseline sits at 62% of the size, and the unit goes 1.2
            // unit-text-heights below it.
            float cy = size * 0.62f;
            canvas.drawText(speedText, cx, cy, this.textPaint);
            this.textPaint.setColor(this.getUnitTextColor());
            this.textPaint.setTextSize(this.getUnitTextSize());
            canvas.drawText(this.getUnit(), cx, cy + this.getUnitTextSize() * 1.2f, this.textPaint);
        }
    }

    public void setDataAvailable(boolean available) {
        this.dataAvailable = available;
        this.invalidate();
    }

    /**
     * pdt is the displayed number and value drives the arc, so the two can differ.
     */
    public final void updateSpeed(double pdt, double value) {
        NumberFormat format = NumberFormat.getNumberInstance(this.getResources().getConfiguration().locale);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(0);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Values with magnitude under 0.5 are forced to 0 so that, for example, -0.4 prints as 0
        // and not as a negative zero.
        this.formattedData = format.format(Math.abs(pdt) < 0.5d ? 0.0d : pdt);
        // Clamps the needle value into the gauge's range before setting it.
        this.setSpeedAt((float) Math.max(this.getMinSpeed(), Math.min(this.getMaxSpeed(), value)));
        this.dataAvailable = true;
        this.invalidate();
    }
}
