/*
 * Builds one selectable subscription-period row for a PaywallView, which supplies dp conversion,
 * text views and backgrounds. The row holds a radio indicator, a title with an optional badge, a
 * value text, a description line with a per-period detail, and a hint line. Clicks go to a
 * ClickRouter. An accessibility delegate lets the row act as a single node, while the radio and
 * the inner layout are hidden from accessibility. onMeasure chooses between side-by-side and
 * stacked arrangements before each measure pass, based on font scale and text widths.
 */
package app.aurora;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.dispatch.OptionAccessibilityDelegate;

public final class RadioOptionView extends LinearLayout {
    public final PaywallView styler;
    public final SubscriptionPeriod option;
    public final RadioButton radio;
    public final TextView titleView;
    public final TextView badgeView;
    public final TextView valueView;
    public final TextView detailView;
    public final TextView hintView;
    public final LinearLayout rowLayout;
    public final LinearLayout titleRow;

    public RadioOptionView(PaywallView paywall, SubscriptionPeriod level) {
        super(paywall.getContext());
        this.styler = paywall;
        this.option = level;
        // 16 is Gravity.CENTER_VERTICAL.
        this.setGravity(16);
        this.setPadding(paywall.dp(12.0f), paywall.dp(12.0f), paywall.dp(12.0f), paywall.dp(12.0f));
        // The id and the title and detail strings come from three-entry arrays indexed by ordinal.
        // A SubscriptionPeriod with a fourth constant would throw ArrayIndexOutOfBoundsException.
        this.setId(new int[]{
                2131362443, 2131362450, 2131362442
        }[level.ordinal()]);

        this.radio = new RadioButton(this.getContext());
        // The radio is display-only, since clicks and focus belong to the row. 2 is
        // IMPORTANT_FOR_ACCESSIBILITY_NO.
        this.radio.setClickable(false);
        this.radio.setFocusable(false);
        this.radio.setImportantForAccessibility(2);
        // 16842912 is android.R.attr.state_checked. The empty state set matches every other state,
        // so the first color applies when checked and the second otherwise.
        this.radio.setButtonTintList(new ColorStateList(new int[][]{
                new int[]{
                        16842912
                }, new int[0]
        }, new int[]{
                -657153, -7622968
        }));
        this.addView((View)this.radio, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(paywall.dp(28.0f), paywall.dp(34.0f)));

        LinearLayout contentLayout = new LinearLayout(this.getContext());
        // Vertical layout. A width of 0 with weight 1 lets this column take all space left of the
        // radio.
        contentLayout.setOrientation(1);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0,-2);
        layoutParams2.weight = 1.0f;
        layoutParams2.leftMargin = paywall.dp(9.0f);
        this.addView((View)contentLayout, (ViewGroup.LayoutParams)layoutParams2);

        this.rowLayout = new LinearLayout(this.getContext());
        this.rowLayout.setGravity(16);

        this.titleRow = new LinearLayout(this.getContext());
        this.titleRow.setGravity(16);
        String string = this.getContext().getString(new int[]{
                2131952089, 2131952102, 2131952082}[level.ordinal()]);
        this.titleView = paywall.createText(string, 17.0f, -657153, true);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2,-2);
        this.titleRow.addView((View)this.titleView, (ViewGroup.LayoutParams)layoutParams3);
        String string2 = this.getContext().getString(2131952075);

        this.badgeView = paywall.createText(string2, 8.0f, -16763864, true);
        this.badgeView.setPadding(paywall.dp(5.0f), paywall.dp(2.0f), paywall.dp(5.0f), paywall.dp(2.0f));
        this.badgeView.setBackground(paywall.roundedBackground(-14352430, 5, 0, 0.0f));
        // The badge is built for every period but attached only for six months. Its text width
        // counts in onMeasure only when attached.
        if (level == SubscriptionPeriod.SIX_MONTHS) {
            var layoutParams = new LinearLayout.LayoutParams(-2,-2);

            layoutParams.leftMargin = paywall.dp(5.0f);
            this.titleRow.addView((View)this.badgeView, (ViewGroup.LayoutParams)layoutParams);
        }
        this.rowLayout.addView((View)this.titleRow, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0,-2, 1.0f));

        // Starts as an em dash. Its measured width drives the layout choice in onMeasure.
        this.valueView = paywall.createText("\u2014", 18.0f, -657153, true);
        // 8388613 is Gravity.END, which aligns the value to the trailing edge.
        this.valueView.setGravity(8388613);
        this.rowLayout.addView((View)this.valueView, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-2,-2));

        contentLayout.addView((View)this.rowLayout, (ViewGroup.LayoutParams)PaywallView.matchWrapParams());
        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setGravity(16);
        TextView textView = paywall.createText(this.getContext().getString(2131952303), 10.5f, -5390637, false);
        // The shared description line is capped at two lines so it cannot push the detail text
        // out.
        textView.setMaxLines(2);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0,-2,1.0f);
        layoutParams5.rightMargin = paywall.dp(6.0f);
        linearLayout.addView((View)textView, (ViewGroup.LayoutParams)layoutParams5);
        String string3 = this.getContext().getString(new int[]{
                2131952094, 2131952095, 2131952090}[level.ordinal()]);
        this.detailView = paywall.createText(string3, 10.5f, -5390637, false);
        this.detailView.setGravity(8388613);
        linearLayout.addView((View)this.detailView, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-2,-2));
        LinearLayout.LayoutParams layoutParams6 = PaywallView.matchWrapParams();
        layoutParams6.topMargin = paywall.dp(3.0f);
        contentLayout.addView((View)linearLayout, (ViewGroup.LayoutParams)layoutParams6);
        // The hint starts empty but still occupies a row with a 3dp top margin.
        this.hintView = paywall.createText("", 11.0f, -14352430, true);
        LinearLayout.LayoutParams layoutParams7 = PaywallView.matchWrapParams();
        layoutParams7.topMargin = paywall.dp(3.0f);
        contentLayout.addView((View)this.hintView, (ViewGroup.LayoutParams)layoutParams7);

        this.setFocusable(true);
        this.setOnClickListener(new ClickRouter(this, level, 2));
        this.setAccessibilityDelegate(new OptionAccessibilityDelegate(this, 1));
        // 1 is IMPORTANT_FOR_ACCESSIBILITY_YES for the row. Value 4 on the content column hides
        // its descendants, so the texts are not read separately.
        this.setImportantForAccessibility(1);
        contentLayout.setImportantForAccessibility(4);
    }

    // Stacks the rows vertically when large fonts or a long price leave too little width
    @Override
    public final void onMeasure(int n, int n2) {
        // The available width from the parent's spec, used for both width thresholds below.
        int n3 = View.MeasureSpec.getSize((int)n);
        float f = this.getResources().getConfiguration().fontScale;
        // Stacks when fontScale exceeds 1.3 or the value text is wider than 36% of the width. For
        // example, at 300px the limit is 108px. The result doubles as the orientation, where 1 is
        // VERTICAL.
        int n5 = f > 1.3f || this.valueView.getPaint().measureText(this.valueView.getText().toString()) > (float)n3 * 0.36f ? 1 : 0;
        this.rowLayout.setOrientation(n5);
        // When stacked, the title row is full width with no weight. Side by side, it gets 0 width
        // and weight 1 to fill the space left of the value.
        LinearLayout.LayoutParams layoutParams = n5 != 0 ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2);
        layoutParams.weight = n5 != 0 ? 0.0f : 1.0f;
        this.titleRow.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        this.valueView.setLayoutParams((ViewGroup.LayoutParams)(n5 != 0 ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(-2, -2)));
        // Width the title row needs on one line: the title, plus the badge only if it is attached,
        // plus 20dp of slack.
        float f2 = this.titleView.getPaint().measureText(this.titleView.getText().toString()) + (this.badgeView.getParent() != null ? this.badgeView.getPaint().measureText(this.badgeView.getText().toString()) : 0.0f) + this.styler.dp(20.0f);
        float f3;
        PaywallView paywall = this.styler;
        int n8 = 0;
        if (n5 == 0) {
            // Space left for the title after the value and 70dp. The title and badge stay on one
            // line only if they fit. When the row is stacked, n8 stays 0, so the badge goes under
            // the title.
            f3 = n3 - paywall.dp(70.0f) - this.valueView.getPaint().measureText(this.valueView.getText().toString());
            n8 = f2 <= f3 ? 1 : 0;
        }
        this.titleRow.setOrientation(n8 != 0 ? 0 : 1);
        // Layout params and orientations are set before super.onMeasure so this same pass measures
        // with them.
        super.onMeasure(n, n2);
    }

}
