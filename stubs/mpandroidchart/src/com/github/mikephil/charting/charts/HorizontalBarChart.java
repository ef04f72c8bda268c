// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.charts.HorizontalBarChart: draws the bars
// left to right with x running bottom to top, the value axes (left on top, right below), value texts and
// the x-axis labels through the x-axis renderer. Simple drawing; no touch, zoom or highlight.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

public class HorizontalBarChart extends BarChart {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalBarChart(Context context) { super(context); }
    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mXAxis.computeEntries();
        mAxisLeft.computeEntries();
        mAxisRight.computeEntries();
        // room for the x labels on the sides they are drawn and for the value-axis labels above and below
        Paint label = mXAxisRenderer.getPaintAxisLabels();
        label.setTextSize(mXAxis.getTextSize());
        float labelWidth = 0f;
        for (int i = 0; i < mXAxis.mEntryCount; i++) labelWidth = Math.max(labelWidth, label.measureText(mXAxis.getFormattedLabel(i)));
        labelWidth += 2f * mXAxis.getXOffset();
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        boolean labels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float edge = Utils.convertDpToPixel(4f);
        float left = labels && (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) ? labelWidth : edge;
        float right = labels && (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) ? labelWidth : edge;
        float top = mAxisLeft.isDrawLabelsEnabled() ? mAxisLeft.getTextSize() * 1.5f : edge;
        float bottom = mAxisRight.isDrawLabelsEnabled() ? mAxisRight.getTextSize() * 1.5f : edge;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum - mXAxis.mAxisMinimum,
                mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMinimum);

        drawValueAxis(canvas, mAxisLeft, true);
        drawValueAxis(canvas, mAxisRight, false);
        float half = mData.getBarWidth() / 2f;
        float phase = mAnimator.getPhaseY();
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] pts = {0f, e.getX() + half, e.getY() * phase, e.getX() - half};
                mLeftAxisTransformer.pointValuesToPixel(pts);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                canvas.drawRect(Math.min(pts[0], pts[2]), pts[1], Math.max(pts[0], pts[2]), pts[3], mPaint);
                if (set.isDrawValuesEnabled()) {
                    IValueFormatter f = set.getValueFormatter();
                    String text = f != null ? f.getFormattedValue(e.getY(), e, s, mViewPortHandler) : String.valueOf(e.getY());
                    mPaint.setColor(set.getValueTextColor());
                    mPaint.setTextSize(set.getValueTextSize());
                    float w = mPaint.measureText(text);
                    float gap = Utils.convertDpToPixel(4f);
                    float x = mDrawValueAboveBar ? pts[2] + gap : pts[2] - gap - w;
                    Paint.FontMetrics fm = mPaint.getFontMetrics();
                    canvas.drawText(text, x, (pts[1] + pts[3]) / 2f - (fm.ascent + fm.descent) / 2f, mPaint);
                }
            }
        }
        mXAxisRenderer.renderAxisLabels(canvas);
    }

    /** Grid lines down the content area and labels above (left axis) or below (right axis). */
    private void drawValueAxis(Canvas canvas, YAxis axis, boolean onTop) {
        if (!axis.isEnabled()) return;
        for (int i = 0; i < axis.mEntryCount; i++) {
            float[] pt = {axis.mEntries[i], mXAxis.mAxisMinimum};
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                mPaint.setStrokeWidth(1f);
                canvas.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mPaint.setColor(axis.getTextColor());
                mPaint.setTextSize(axis.getTextSize());
                String text = axis.getFormattedLabel(i);
                float y = onTop ? mViewPortHandler.contentTop() - axis.getTextSize() * 0.3f
                        : mViewPortHandler.contentBottom() + axis.getTextSize() * 1.1f;
                canvas.drawText(text, pt[0] - mPaint.measureText(text) / 2f, y, mPaint);
            }
        }
    }
}
