// Stand-in for com.github.anastr:speedviewlib (SpeedView 1.6.x), not served here: Gauge, the base view
// holding a speed within min..max, its coloured sections and its speed/unit texts. Only the members the
// app calls; it draws the sections as a 270-degree arc and the speed with its unit below the centre.
// Like the library it takes its unit from the layout (app:sv_unit) and sizes itself square from its
// width when the height is left open.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class Gauge extends View {
    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed = 0f;
    private boolean withTremble = true;
    private float speedTextSize;
    private float unitTextSize;
    private int speedTextColor = Color.BLACK;
    private int unitTextColor = Color.BLACK;
    private String unit = "Km/h";
    private final List<Section> sections = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public Gauge(Context context) {
        this(context, null);
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        speedTextSize = 18f * density;
        unitTextSize = 15f * density;
        int unitAttr = context.getResources().getIdentifier("sv_unit", "attr", context.getPackageName());
        if (attrs != null && unitAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{unitAttr});
            String value = a.getString(0);
            if (value != null) unit = value;
            a.recycle();
        }
    }

    /** Square: the side is the width, or the height when that is smaller and fixed (250dp by default). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(250f * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : resolveSize(defaultSize, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    public float getSpeed() { return speed; }
    public float getMinSpeed() { return minSpeed; }
    public float getMaxSpeed() { return maxSpeed; }

    public void setMaxSpeed(float maxSpeed) {
        if (maxSpeed <= minSpeed) throw new IllegalArgumentException("maxSpeed must be greater than minSpeed");
        this.maxSpeed = maxSpeed;
        setSpeedAt(speed);
    }

    /** Moves the indicator straight to the value, kept within min..max. */
    public void setSpeedAt(float value) {
        speed = Math.max(minSpeed, Math.min(maxSpeed, value));
        invalidate();
    }

    /** The library animates towards the value; this stand-in moves there at once. */
    public void speedTo(float value) {
        setSpeedAt(value);
    }

    public void setWithTremble(boolean withTremble) { this.withTremble = withTremble; }

    public float getSpeedTextSize() { return speedTextSize; }
    public void setSpeedTextSize(float size) { speedTextSize = size; invalidate(); }
    public float getUnitTextSize() { return unitTextSize; }
    public void setUnitTextSize(float size) { unitTextSize = size; invalidate(); }
    public int getSpeedTextColor() { return speedTextColor; }
    public int getUnitTextColor() { return unitTextColor; }
    public String getUnit() { return unit; }

    /** The current speed with one decimal, as the library's default text format. */
    public CharSequence getSpeedText() {
        return String.format(Locale.getDefault(), "%.1f", speed);
    }

    public List<Section> getSections() { return Collections.unmodifiableList(sections); }

    public void clearSections() { sections.clear(); invalidate(); }

    public void addSections(List<Section> list) { sections.addAll(list); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0f) return;
        float stroke = size * 0.08f;
        bounds.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        for (Section s : sections) {
            paint.setColor(s.getColor());
            canvas.drawArc(bounds, 135f + 270f * s.getStartOffset(), 270f * (s.getEndOffset() - s.getStartOffset()), false, paint);
        }
        float fraction = (speed - minSpeed) / (maxSpeed - minSpeed);
        double angle = Math.toRadians(135f + 270f * fraction);
        paint.setColor(speedTextColor);
        paint.setStrokeWidth(stroke / 3f);
        float c = size / 2f;
        canvas.drawLine(c, c, c + (float) Math.cos(angle) * (c - stroke * 1.5f), c + (float) Math.sin(angle) * (c - stroke * 1.5f), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(speedTextSize);
        canvas.drawText(getSpeedText().toString(), c, size * 0.8f, paint);
        paint.setColor(unitTextColor);
        paint.setTextSize(unitTextSize);
        canvas.drawText(unit, c, size * 0.8f + unitTextSize * 1.2f, paint);
    }
}
