/*
 * Captures a view's layout size, percent width, padding, minimum height, margins, text size and
 * auto-size settings once, in the constructor. All fields are final, so later changes to the view
 * are not reflected here.
 */
package app.aurora;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.TextViewCompat;

public final class ViewSnapshot {
    public final int autoSizeMaxText;
    public final int autoSizeMinText;
    public final int autoSizeStep;
    public final int bottomMargin;
    public final int height;
    public final int leftMargin;
    public final int minHeight;
    public final int paddingBottom;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final float scale;
    public final int rightMargin;
    public final float textSize;
    public final int topMargin;
    public final View view;
    public final int width;

    public ViewSnapshot(View view) {
        int left;
        this.view = view;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Raw layout params values, which may be the negative MATCH_PARENT or WRAP_CONTENT
        // constants rather than pixels; a view without layout params throws here.
        this.width = layoutParams.width;
        this.height = layoutParams.height;
        // Outside a ConstraintLayout the percent width defaults to 1.0.
        this.scale = layoutParams instanceof ConstraintLayout.LayoutParams ? ((ConstraintLayout.LayoutParams) layoutParams).matchConstraintPercentWidth : 1.0f;
        this.paddingLeft = view.getPaddingLeft();
        this.paddingTop = view.getPaddingTop();
        this.paddingRight = view.getPaddingRight();
        this.paddingBottom = view.getPaddingBottom();
        this.minHeight = view.getMinimumHeight();
        // Margins read as 0 when the params carry none.
        ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
        if (marginLayoutParams == null) {
            left = 0;
        } else {
            left = marginLayoutParams.leftMargin;
        }
        this.leftMargin = left;
        this.topMargin = marginLayoutParams == null ? 0 : marginLayoutParams.topMargin;
        this.rightMargin = marginLayoutParams == null ? 0 : marginLayoutParams.rightMargin;
        this.bottomMargin = marginLayoutParams != null ? marginLayoutParams.bottomMargin : 0;
        TextView textView = view instanceof TextView ? (TextView) view : null;
        // Text size is in pixels; 0 marks a view that is not a TextView.
        this.textSize = textView == null ? 0.0f : textView.getTextSize();
        int step = -1;
        int sdk = Build.VERSION.SDK_INT;
        // From API 27, TextViewCompat supplies the auto-size values; below that only
        // AutoSizeableTextView implementations can, and every other view records -1, as do views
        // that are not text.
        this.autoSizeMinText = textView == null ? -1 : sdk >= 27 ? TextViewCompat.getAutoSizeMinTextSize(textView) : textView instanceof AutoSizeableTextView ? ((AutoSizeableTextView) textView).getAutoSizeMinTextSize() : -1;
        this.autoSizeMaxText = textView == null ? -1 : sdk >= 27 ? TextViewCompat.getAutoSizeMaxTextSize(textView) : textView instanceof AutoSizeableTextView ? ((AutoSizeableTextView) textView).getAutoSizeMaxTextSize() : -1;
        if (textView != null) {
            step = sdk >= 27 ? TextViewCompat.getAutoSizeStepGranularity(textView) : textView instanceof AutoSizeableTextView ? ((AutoSizeableTextView) textView).getAutoSizeStepGranularity() : -1;
        }
        this.autoSizeStep = step;
    }
}
