// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.utils.Transformer, in the horizontal-bar
// layout the app uses: each point is (value, x); the value runs left to right, x runs bottom to top.
package com.github.mikephil.charting.utils;

public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float mValueMin, mValueRange = 1f, mXMin, mXRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mXRange = deltaX == 0f ? 1f : deltaX;
        mValueMin = yChartMin;
        mValueRange = deltaY == 0f ? 1f : deltaY;
    }

    /** Maps (value, x) pairs in place to pixel positions. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float value = pts[i];
            float x = pts[i + 1];
            pts[i] = mViewPortHandler.contentLeft() + (value - mValueMin) / mValueRange * mViewPortHandler.contentWidth();
            pts[i + 1] = mViewPortHandler.contentBottom() - (x - mXMin) / mXRange * mViewPortHandler.contentHeight();
        }
    }
}
