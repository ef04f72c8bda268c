/*
 * A LinearLayout with three measuring behaviours chosen by its constructor through mode. Mode 0
 * sizes a chart controls row so that a long live-button label gets a fixed width. Modes 1 and 2
 * fit paywall content into the host's available height by scaling spacing and text. For modes 1
 * and 2, the first measure calls collect to snapshot every descendant's original spacing into
 * data. Each pass then rescales from those originals, so repeated measures do not compound the
 * shrinking. The type of data depends on mode, so the casts in onMeasure rely on the matching
 * constructor.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.welvabex.auroraalerts.ProPaywallActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class PaywallLayout extends LinearLayout {
    /**
     * 0, 1 or 2, fixed by the constructor; it selects both the type of data and the onMeasure
     * branch.
     */
    public final int mode;
    public final KeyEvent.Callback host;
    /**
     * A Paint in mode 0 and a list of per-view snapshots in modes 1 and 2, filled lazily by
     * collect.
     */
    public final Object data;

    /**
     * Mode 0 keeps a single Paint that is overwritten on every measure.
     */
    public PaywallLayout(ChartControlsView paywallHost, Context l) {
        super(l);
        this.mode = 0;
        this.host = paywallHost;
        this.data = new Paint();
    }

    public PaywallLayout(ProPaywallActivity proPaywallActivity) {
        super(proPaywallActivity);
        this.mode = 1;
        this.host = proPaywallActivity;
        this.data = new ArrayList();
    }

    public PaywallLayout(PaywallView paywallView) {
        super(paywallView.getContext());
        this.mode = 2;
        this.host = paywallView;
        this.data = new ArrayList();
    }

    // Records the original spacing of the view and all of its descendants.
    public void collect(View view) {
        // Visits a view before its children, depth first, so the list starts with the view passed
        // in. Mode 1 stores ViewSpacingState and the other modes ViewLayoutState, which matches
        // the casts in onMeasure.
        switch (this.mode) {
            case 1:
                ((ArrayList) this.data).add(new ViewSpacingState(view));
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        collect(((ViewGroup) view).getChildAt(i));
                    }
                    return;
                }
                return;
            default:
                ((ArrayList) this.data).add(new ViewLayoutState(view));
                if (view instanceof ViewGroup) {
                    for (int i2 = 0; i2 < ((ViewGroup) view).getChildCount(); i2++) {
                        collect(((ViewGroup) view).getChildAt(i2));
                    }
                    return;
                }
                return;
        }
    }

    @Override // android.widget.LinearLayout, android.view.View
    public final void onMeasure(int i, int i2) {
        boolean z;
        switch (this.mode) {
            case 0:
                int size = View.MeasureSpec.getSize(i);
                Paint paint = (Paint) this.data;
                ChartControlsView paywallHost = (ChartControlsView) this.host;
                paint.set(paywallHost.liveButton.getPaint());
                // The label is measured at 16sp whatever the button's own text size, after copying
                // the button's other paint settings.
                paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16.0f);
                int round = Math.round(paint.measureText(paywallHost.liveButton.getText().toString()));
                // Needed label width: measured text plus left and right padding.
                int paddingRight = paywallHost.liveButton.getPaddingRight() + paywallHost.liveButton.getPaddingLeft() + round;
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) paywallHost.liveButton.getLayoutParams();
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) getChildAt(1).getLayoutParams();
                // A label wider than a third of the row gets a fixed width instead of an equal share
                if (paddingRight > (size - paywallHost.dpToPx(24.0f)) / 3) {
                    z = true;
                } else {
                    z = false;
                }
                // With density 1 and a 1080 px row, the threshold is (1080 − 24) / 3 = 352. A
                // label needing 400 px gets width min(400, max(48, 912)) = 400, and child 1 gets
                // 96 px. A label needing 300 px leaves both children at width 0 and weight 1, so
                // they split the row equally.
                layoutParams.width = z ? Math.min(paddingRight, Math.max(paywallHost.dpToPx(48.0f), size - paywallHost.dpToPx(168.0f))) : 0;
                layoutParams.weight = z ? 0.0f : 1.0f;
                layoutParams2.width = z ? paywallHost.dpToPx(96.0f) : 0;
                layoutParams2.weight = z ? 0.0f : 1.0f;
                // Measures with the layout params just changed in this same pass.
                super.onMeasure(i, i2);
                return;
            case 1:
                boolean z2 = false;
                // Snapshots are taken on the first measure, after children exist, and never
                // retaken.
                if (((ArrayList) this.data).isEmpty()) {
                    collect(this);
                }
                int size2 = View.MeasureSpec.getSize(i);
                ProPaywallActivity proPaywallActivity = (ProPaywallActivity) this.host;
                // Side padding centres content at most 520dp wide, with a floor of 24dp, or 14dp
                // when retries is 2. At density 1, a 1200 px width gives (1200 − 520) / 2 = 340 px
                // on each side.
                int max = Math.max(proPaywallActivity.dpToPx(proPaywallActivity.viewModel.retries != 2 ? 24.0f : 14.0f), (size2 - proPaywallActivity.dpToPx(520.0f)) / 2);
                // Shrinking is allowed only at font scale up to 1.3 and a host height of at least
                // 480dp; otherwise the first pass, at full scale, is final.
                if (getResources().getConfiguration().fontScale <= 1.3f && proPaywallActivity.unusedCount >= proPaywallActivity.dpToPx(480.0f)) {
                    z2 = true;
                }
                // Shrink spacing and text step by step until the content fits the available height
                for (int i3 = 0; i3 < 4; i3++) {
                    // Spacing factors are 1.0, 0.8, 0.6 and 0.4; text factors are 1.0, 0.945, 0.89
                    // and 0.835.
                    float f = 1.0f - (0.2f * i3);
                    float f2 = 1.0f - (i3 * 0.055f);
                    Iterator it = ((ArrayList) this.data).iterator();
                    while (it.hasNext()) {
                        ViewSpacingState viewSpacingState = (ViewSpacingState) it.next();
                        View view = viewSpacingState.view;
                        view.setPadding(view.getPaddingLeft(), Math.round(viewSpacingState.paddingTop * f), view.getPaddingRight(), Math.round(viewSpacingState.paddingBottom * f));
                        ViewGroup.LayoutParams layoutParams3 = view.getLayoutParams();
                        int i4 = viewSpacingState.gapHeight;
                        // A negative stored height marks a view whose height is left as it is.
                        if (i4 >= 0) {
                            layoutParams3.height = Math.round(i4 * f);
                        }
                        if (layoutParams3 instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams3;
                            marginLayoutParams.topMargin = Math.round(viewSpacingState.topMargin * f);
                            marginLayoutParams.bottomMargin = Math.round(viewSpacingState.bottomMargin * f);
                        }
                        if (view instanceof TextView) {
                            ((TextView) view).setTextSize(0, viewSpacingState.textSize * f2);
                        }
                    }
                    setPadding(max, proPaywallActivity.dpToPx(28.0f), max, proPaywallActivity.dpToPx(8.0f));
                    // An unspecified height spec yields the content's natural height for the fit
                    // check.
                    super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(0, 0));
                    if (!z2) {
                        super.onMeasure(i, i2);
                        return;
                    } else if (getMeasuredHeight() <= proPaywallActivity.unusedCount || i3 == 3) {
                        super.onMeasure(i, i2);
                        return;
                    }
                }
                return;
            default:
                if (((ArrayList) this.data).isEmpty()) {
                    collect(this);
                }
                PaywallView paywallView = (PaywallView) this.host;
                // Same scheme as mode 1 with a fixed 14dp floor, 36dp top padding and text factors
                // of 1.0, 0.95, 0.9 and 0.85.
                int max2 = Math.max(paywallView.dp(14.0f), (View.MeasureSpec.getSize(i) - paywallView.dp(520.0f)) / 2);
                // Shrink spacing and text step by step until the content fits the available height
                for (int i5 = 0; i5 < 4; i5++) {
                    Iterator it2 = ((ArrayList) this.data).iterator();
                    while (it2.hasNext()) {
                        ViewLayoutState viewPaddingState = (ViewLayoutState) it2.next();
                        float f3 = 1.0f - (0.2f * i5);
                        float f4 = 1.0f - (i5 * 0.05f);
                        View view2 = viewPaddingState.view;
                        view2.setPadding(view2.getPaddingLeft(), Math.round(viewPaddingState.paddingTop * f3), view2.getPaddingRight(), Math.round(viewPaddingState.paddingBottom * f3));
                        ViewGroup.LayoutParams layoutParams4 = view2.getLayoutParams();
                        int i6 = viewPaddingState.paywallGapHeight;
                        if (i6 >= 0) {
                            layoutParams4.height = Math.round(i6 * f3);
                        }
                        if (layoutParams4 instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) layoutParams4;
                            marginLayoutParams2.topMargin = Math.round(viewPaddingState.topMargin * f3);
                            marginLayoutParams2.bottomMargin = Math.round(viewPaddingState.bottomMargin * f3);
                        }
                        if (view2 instanceof TextView) {
                            ((TextView) view2).setTextSize(0, viewPaddingState.textSize * f4);
                        }
                    }
                    setPadding(max2, paywallView.dp(36.0f), max2, paywallView.dp(8.0f));
                    super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(0, 0));
                    // This eligibility check runs after each pass; when it fails, the first,
                    // full-scale pass is final.
                    if (getResources().getConfiguration().fontScale <= 1.3f && paywallView.visibleHeightPx >= paywallView.dp(480.0f)) {
                        if (getMeasuredHeight() <= paywallView.visibleHeightPx || i5 == 3) {
                            super.onMeasure(i, i2);
                            return;
                        }
                    } else {
                        super.onMeasure(i, i2);
                        return;
                    }
                }
                return;
        }
    }
}
