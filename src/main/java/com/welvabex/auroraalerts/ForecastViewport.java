/*
 * A ScrollView that scrolls only when text is scaled above 100% or the secondary panel is visible,
 * the same condition under which ForecastDashboardLayout skips its fitting. Otherwise it ignores
 * touches. It also measures its child at full width and unbounded height, then sizes itself to the
 * child's height resolved against its own spec.
 */
package com.welvabex.auroraalerts;

import app.aurora.NumberParser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ForecastViewport extends ScrollView {
    public ForecastViewport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checked again on every touch and measure pass, so a change in text size or panel visibility
     * applies right away.
     */
    public final boolean isScrollAllowed() {
        View secondaryPanel = this.findViewById(R.id.secondary_panel);
        boolean phoneWebcam = secondaryPanel != null && secondaryPanel.getVisibility() == 0;
        boolean largeText = NumberParser.getTextPercent(this.getContext()) > 100;
        return largeText || phoneWebcam;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Returning false ignores drags. Because of the short-circuit, the superclass never sees
        // the event.
        return this.isScrollAllowed() && super.onTouchEvent(ev);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.isScrollAllowed() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.isScrollAllowed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // The child gets the exact width minus padding, with no height limit.
            int childWidth = Math.max(0, width - this.getPaddingLeft() - this.getPaddingRight());
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
        }

        this.setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(contentHeight + this.getPaddingTop() + this.getPaddingBottom(), heightMeasureSpec));
    }
}
