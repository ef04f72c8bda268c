/*
 * Captures a view's padding, margins and text size at construction, plus its layout height when
 * the view is tagged "paywall_gap". Views without margin layout params record 0 margins, non-text
 * views record text size 0, and untagged views record -1 for the gap height.
 */
package app.aurora;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewLayoutState {
    public final View view;
    public final int paddingTop;
    public final int paddingBottom;
    public final int paywallGapHeight;
    public final int topMargin;
    public final int bottomMargin;
    public final float textSize;

    public ViewLayoutState(View view) {
        this.view = view;
        paddingTop = view.getPaddingTop();
        paddingBottom = view.getPaddingBottom();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Layout params must already be set, since params is read even for untagged views.
        paywallGapHeight = "paywall_gap".equals(view.getTag()) ? params.height : -1;
        boolean hasMargins = params instanceof ViewGroup.MarginLayoutParams;
        topMargin = hasMargins ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
        bottomMargin = hasMargins ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
        textSize = view instanceof TextView ? ((TextView) view).getTextSize() : 0.0f;
    }
}
