/*
 * Shrinks the dashboard's descendant views so the content fits the available height without
 * scrolling. After inflation, each descendant is recorded once as a ViewSnapshot. applyScale
 * rebuilds layout sizes, margins, padding, minimum heights and text sizes from those snapshots
 * rather than from the views' current values, so repeated calls do not compound. onMeasure sets a
 * base scale whenever the size or the secondary panel's visibility changes. Then, unless large
 * text or the secondary panel is active, it binary-searches 0.02 steps down to 0.48 for the
 * largest scale at which the first child plus the hourly panel fit. HourlyHp60Panel and everything
 * inside it keep their own sizes, and ForecastGridLayout children get their scales through fields.
 */
package com.welvabex.auroraalerts;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import app.aurora.NumberParser;
import app.aurora.ViewSnapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ForecastDashboardLayout extends LinearLayout {
    /**
     * Holds one ViewSnapshot per descendant. It is filled only by collectViews from
     * onFinishInflate, so views added after inflation are never scaled.
     */
    public final ArrayList scaledViews = new ArrayList();
    /**
     * Current scale, shared between onMeasure and applyScale. The fitting search keeps it at or
     * above 0.48.
     */
    public float scale = 1.0f;
    /**
     * Starts at -1 so the first measure pass always counts as a change and applies a base scale.
     */
    public int lastWidth = -1;
    public int lastHeight = -1;
    /**
     * The secondary panel's visibility from the previous pass. It is part of change detection,
     * because showing or hiding the panel changes how much room is available.
     */
    public boolean secondaryVisible;

    public ForecastDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        collectViews(this);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View secondaryPanel = findViewById(R.id.secondary_panel);
        // Visibility 0 is View.VISIBLE. A missing panel counts as hidden.
        boolean secondaryVisible = secondaryPanel != null && secondaryPanel.getVisibility() == 0;
        boolean layoutChanged = width != this.lastWidth || height != this.lastHeight || secondaryVisible != this.secondaryVisible;
        this.secondaryVisible = secondaryVisible;

        float density = getResources().getDisplayMetrics().density;
        // Compact only when both sides are small in dp. For example, a 360x740 dp screen is
        // compact and starts at 0.96, while an 800x1280 dp tablet stays at 1.0.
        boolean compact = ((float) width) / density < 600.0f && ((float) height) / density < 800.0f;
        // The base scale is reapplied only on a change, so a scale fitted in an earlier pass
        // survives later measures at the same size.
        if (layoutChanged) {
            float nextScale = compact ? 0.96f : 1.0f;
            this.scale = nextScale;
            applyScale(nextScale);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With text above 100% or the secondary panel visible, ForecastViewport lets the user
        // scroll, so fitting is skipped and only the size is recorded.
        boolean largeText = NumberParser.getTextPercent(this.getContext()) > 100;
        if (largeText || secondaryVisible) {
            this.lastWidth = width;
            this.lastHeight = height;
            return;
        }
        // Mode 0 is UNSPECIFIED, which gives no height limit to fit into.
        if (height > 0 && MeasureSpec.getMode(heightMeasureSpec) != 0) {
            this.lastWidth = width;
            this.lastHeight = height;
            View hourlyPanel = this.findViewById(R.id.hourly_panel);
            // The fit test counts only the first child and the hourly panel, stacked.
            int requiredHeight = this.getChildAt(0).getMeasuredHeight() + hourlyPanel.getMeasuredHeight();
            float startScale = this.scale;
            if (requiredHeight > height && startScale > 0.48f) {
                // Number of 0.02 steps from the start scale down to the 0.48 floor, roughly 24 for
                // a start of 0.96. Any extra step from float rounding is clamped to 0.48 below.
                int minSteps = (int) Math.ceil((startScale - 0.48f) / 0.02f);
                int low = 1;
                int high = minSteps;
                // Binary search for the smallest step count whose scale lets the content fit
                while (low < high) {
                    int steps = (low + high) / 2;
                    this.scale = Math.max(0.48f, startScale - steps * 0.02f);
                    this.applyScale(this.scale);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    requiredHeight = this.getChildAt(0).getMeasuredHeight() + hourlyPanel.getMeasuredHeight();
                    if (requiredHeight > height) {
                        // Still too tall, so only larger step counts can work.
                        low = steps + 1;
                        continue;
                    }
                    high = steps;
                }

                // Recomputed from low because the last probe inside the loop may have used a
                // different step count. When minSteps is 1 the loop never runs and this applies
                // the single step.
                float fittedScale = Math.max(0.48f, startScale - low * 0.02f);
                if (this.scale != fittedScale) {
                    this.scale = fittedScale;
                    this.applyScale(this.scale);
                    // Measures again so the final measured sizes match the scale that was kept.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Walks the tree depth-first and records every descendant but not this layout itself.
     */
    public final void collectViews(View view) {
        if (view != this) {
            this.scaledViews.add(new ViewSnapshot(view));
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.collectViews(group.getChildAt(i));
            }
        }
    }

    /**
     * Runs once per snapshot. It writes layout params, padding and text sizes directly but
     * requests no layout itself; it relies on the measure that follows in onMeasure.
     */
    public final void applyScale(float scale) {
        ArrayList scaledViews = this.scaledViews;
        int count = scaledViews.size();
        int index = 0;

        nextView:
        while (index < count) {
            ViewSnapshot state = (ViewSnapshot) scaledViews.get(index);
            index++;
            View view = state.view;
            // Skips the panel itself, then walks up the view's ancestors to skip its descendants
            // as well.
            if (view instanceof HourlyHp60Panel) {
                continue;
            }
            // Views inside the hourly panel keep their own sizing
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof HourlyHp60Panel) {
                    continue nextView;
                }
            }

            // Margins and vertical padding shrink much faster than the scale. At 0.96 the factor
            // is 0.55 x 0.849, about 0.467, so a 16 px margin becomes 7 px. At exactly 1.0 the
            // original values come back.
            float marginScale = scale == 1.0f ? 1.0f : 0.55f * scale * scale * scale * scale;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Only positive sizes are scaled. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are kept
            // as they are.
            layoutParams.width = state.width > 0 ? Math.round((float) state.width * scale) : state.width;
            layoutParams.height = state.height > 0 ? Math.round((float) state.height * scale) : state.height;

            // Image buttons stay at least 40 dp tall. Their width is raised to 44 dp only if the
            // original width was already at least 40 dp.
            if (view instanceof ImageButton && state.height > 0) {
                float density = view.getResources().getDisplayMetrics().density;
                float targetTouchSize = 40.0f * density;
                layoutParams.height = Math.max(Math.round(targetTouchSize), layoutParams.height);
                if ((float) state.width >= targetTouchSize) {
                    layoutParams.width = Math.max(Math.round(44.0f * density), layoutParams.width);
                }
            }

            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(
                        Math.round((float) state.leftMargin * marginScale),
                        Math.round((float) state.topMargin * marginScale),
                        Math.round((float) state.rightMargin * marginScale),
                        Math.round((float) state.bottomMargin * marginScale));
            }

            // Horizontal padding scales linearly, while vertical padding uses the steeper margin
            // factor.
            view.setPadding(
                    Math.round((float) state.paddingLeft * scale),
                    Math.round((float) state.paddingTop * marginScale),
                    Math.round((float) state.paddingRight * scale),
                    Math.round((float) state.paddingBottom * marginScale));
            // The minimum height is scaled from the snapshot. For the header actions below it is
            // then overwritten.
            view.setMinimumHeight(Math.round((float) state.minHeight * scale));

            // The refresh and settings actions shrink further when scaled down: their text uses
            // 82% of the scale, their minimum height drops to 24 dp, and their vertical padding is
            // set to zero, replacing what setPadding wrote above.
            boolean headerAction = view.getId() == R.id.refresh || view.getId() == R.id.aurora_settings;
            float contentScale = scale;
            if (headerAction && scale < 1.0f) {
                contentScale = scale * 0.82f;
            }

            if (headerAction && scale < 1.0f) {
                view.setMinimumHeight(Math.round(24.0f * view.getResources().getDisplayMetrics().density));
                view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
            }

            if (view.getId() == R.id.aurora_score && layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams scaleParams = (ConstraintLayout.LayoutParams) layoutParams;
                // When scaled down, the score view takes a fixed 60% constraint width. At full
                // scale it gets back the snapshot's value.
                scaleParams.matchConstraintPercentWidth = scale < 1.0f ? 0.60f : state.scale;
            }

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // An 11 sp floor in pixels. No scaled text ever goes below it.
                float minimumTextSize = 11.0f * view.getResources().getDisplayMetrics().scaledDensity;
                float scaledTextSize = Math.max(minimumTextSize, state.textSize * contentScale);
                // Auto-sized text gets a scaled range instead of a fixed size. Both ends are
                // floored at 11 sp, min is capped at max, and max is passed as at least min+1.
                // With a 33 px floor and contentScale 0.5, a 12..40 range becomes 33..34. The last
                // argument 0 is TypedValue.COMPLEX_UNIT_PX.
                if (state.autoSizeMinText > 0 && state.autoSizeMaxText > 0) {
                    int scaledMaxText = Math.max(1, Math.round(Math.max(minimumTextSize, (float) state.autoSizeMaxText * contentScale)));
                    int scaledMinText = Math.max(1, Math.round(Math.max(minimumTextSize, (float) state.autoSizeMinText * contentScale)));
                    scaledMinText = Math.min(scaledMaxText, scaledMinText);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, scaledMinText, Math.max(scaledMinText + 1, scaledMaxText), Math.max(1, state.autoSizeStep), 0);
                } else {
                    textView.setTextSize(0, scaledTextSize);
                }
            }

            if (view instanceof ForecastGridLayout) {
                ForecastGridLayout grid = (ForecastGridLayout) view;
                // The tile grid's cells shrink less than the rest, by up to 1.18x capped at 1. For
                // example, a scale of 0.8 gives 0.944. The grid reads these fields in its own
                // onMeasure.
                float cellScale = view.getId() == R.id.forecast_tile_grid ? Math.min(1.0f, scale * 1.18f) : scale;
                grid.compactScale = scale;
                grid.cellScale = cellScale;
            }
        }
    }
}
