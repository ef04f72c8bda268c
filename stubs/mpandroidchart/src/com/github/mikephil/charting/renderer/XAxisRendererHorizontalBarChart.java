// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart:
// the x axis of a horizontal bar chart, drawn on the left (BOTTOM), the right (TOP) or both sides.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRendererHorizontalBarChart extends XAxisRenderer {
    protected final BarChart mChart;

    public XAxisRendererHorizontalBarChart(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, BarChart chart) {
        super(viewPortHandler, xAxis, trans);
        mChart = chart;
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        float offset = mXAxis.getXOffset();
        XAxis.XAxisPosition position = mXAxis.getPosition();
        if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) {
            MPPointF anchor = MPPointF.getInstance(0f, 0.5f);
            drawLabels(c, mViewPortHandler.contentRight() + offset, anchor);
            MPPointF.recycleInstance(anchor);
        }
        if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) {
            MPPointF anchor = MPPointF.getInstance(1f, 0.5f);
            drawLabels(c, mViewPortHandler.contentLeft() - offset, anchor);
            MPPointF.recycleInstance(anchor);
        }
        if (position == XAxis.XAxisPosition.TOP_INSIDE) {
            MPPointF anchor = MPPointF.getInstance(1f, 0.5f);
            drawLabels(c, mViewPortHandler.contentRight() - offset, anchor);
            MPPointF.recycleInstance(anchor);
        }
        if (position == XAxis.XAxisPosition.BOTTOM_INSIDE) {
            MPPointF anchor = MPPointF.getInstance(0f, 0.5f);
            drawLabels(c, mViewPortHandler.contentLeft() + offset, anchor);
            MPPointF.recycleInstance(anchor);
        }
    }

    /** Draws one label per axis entry at horizontal position pos. */
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        float[] positions = new float[mXAxis.mEntryCount * 2];
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            positions[i * 2 + 1] = mXAxis.mEntries[i];
        }
        mTrans.pointValuesToPixel(positions);
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float y = positions[i * 2 + 1];
            if (mViewPortHandler.isInBoundsY(y)) {
                drawLabel(c, mXAxis.getFormattedLabel(i), pos, y, anchor, mXAxis.getLabelRotationAngle());
            }
        }
    }
}
