/*
 * Arranges visible children in a grid of 4, 2 or 1 equal columns separated by fixed 8 dp gaps. The
 * column count comes from a minimum cell width of 76 dp, scaled by compactScale and by the font
 * scale, which is never taken below 1. Each child is measured at the column width times cellScale,
 * and every row is as tall as the tallest child. onLayout reuses columnCount, cellWidth and
 * rowHeight from the last measure, centers each cell in its column and mirrors the columns in RTL.
 */
package com.welvabex.auroraalerts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ForecastGridLayout extends ViewGroup {
    /**
     * Gap in pixels, used both between columns and between rows.
     */
    public final int spacing;
    public float cellScale = 1.0f;
    public float compactScale = 1.0f;
    public int columnCount;
    public int cellWidth;
    public int rowHeight;


    public ForecastGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.spacing = Math.round(8.0f * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets both scales to one value. ForecastDashboardLayout instead writes the two fields
     * directly, with separate values.
     */
    public void setCompactScale(float scale) {
        this.compactScale = scale;
        this.cellScale = scale;
    }

    @Override
    public final LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(-1, -2);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, width - this.getPaddingLeft() - this.getPaddingRight());
        int visibleChildren = 0;
        float fontScale = Math.max(1.0f, this.getResources().getConfiguration().fontScale);
        int minCellWidth = Math.round(76.0f * this.compactScale * this.getResources().getDisplayMetrics().density * fontScale);
        // At density 2 and both scales 1, minCellWidth is 152 px. Four columns need 656 px and two
        // need 320 px, so a 600 px content width gets 2 columns.
        if (contentWidth >= 4 * minCellWidth + 3 * this.spacing) {
            this.columnCount = 4;
        } else if (contentWidth >= 2 * minCellWidth + this.spacing) {
            this.columnCount = 2;
        } else {
            this.columnCount = 1;
        }

        // Column width before scaling. Continuing the example, (600 - 16) / 2 = 292, and with a
        // cellScale of 0.9 the cell becomes 263 px.
        this.cellWidth = Math.max(0, (contentWidth - (this.columnCount - 1) * this.spacing) / this.columnCount);
        this.cellWidth = Math.round(this.cellWidth * this.cellScale);
        this.rowHeight = 0;

        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != 8) {
                // 1073741824 is MeasureSpec.EXACTLY for the width. Height mode 0 is UNSPECIFIED,
                // so each child picks its own height.
                child.measure(MeasureSpec.makeMeasureSpec(this.cellWidth, 1073741824), MeasureSpec.makeMeasureSpec(0, 0));
                this.rowHeight = Math.max(this.rowHeight, child.getMeasuredHeight());
                ++visibleChildren;
            }
        }

        // Ceiling division: 5 visible children in 2 columns make 3 rows.
        int rows = (visibleChildren + this.columnCount - 1) / this.columnCount;
        int height = this.getPaddingTop() + this.getPaddingBottom() + rows * this.rowHeight + Math.max(0, rows - 1) * this.spacing;
        this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l - this.getPaddingLeft() - this.getPaddingRight();
        // Recomputed from the actual bounds rather than taken from cellWidth, because cellWidth
        // may be scaled below the column width.
        int columnWidth = Math.max(0, (contentWidth - (this.columnCount - 1) * this.spacing) / this.columnCount);
        int visibleIndex = 0;

        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != 8) {
                int column = visibleIndex % this.columnCount;
                if (this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    column = this.columnCount - 1 - column;
                }

                int left = this.getPaddingLeft() + column * (columnWidth + this.spacing);
                // Rows sit at a fixed rowHeight pitch, while each child keeps its own measured
                // height.
                int top = this.getPaddingTop() + visibleIndex / this.columnCount * (this.rowHeight + this.spacing);
                // Centers a narrower cell in its column. In the example, (292 - 263) / 2 puts it
                // 14 px in.
                int childLeft = left + (columnWidth - this.cellWidth) / 2;
                child.layout(childLeft, top, childLeft + this.cellWidth, top + child.getMeasuredHeight());
                ++visibleIndex;
            }
        }
    }

}
