/*
 * Snapshots a view's vertical padding, its top and bottom margins, its text size and, for views
 * tagged "paywall_gap", its layout height, all read once at construction.
 */
package app.aurora;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewSpacingState {
    public final View view;
    public final int paddingTop;
    public final int paddingBottom;
    public final int gapHeight;
    public final int topMargin;
    public final int bottomMargin;
    public final float textSize;

    public ViewSpacingState(View view) {
        this.view = view;
        paddingTop = view.getPaddingTop();
        paddingBottom = view.getPaddingBottom();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // -1 marks a view that is not a gap. It also equals MATCH_PARENT, so a gap with that
        // height cannot be told apart from a non-gap view.
        int height = -1;
        if ("paywall_gap".equals(view.getTag())) {
            height = params.height;
        }

        gapHeight = height;
        // Layout params without margins record both margins as 0.
        boolean hasMargins = params instanceof ViewGroup.MarginLayoutParams;
        topMargin = hasMargins ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
        bottomMargin = hasMargins ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
        // getTextSize returns pixels, not sp. Views that are not TextViews record 0.
        textSize = view instanceof TextView ? ((TextView) view).getTextSize() : 0.0f;
    }
}
