/*
 * Builds one selectable subscription-plan row on the paywall: a radio circle on the left and a
 * text column holding the title, an optional badge, the price, a detail line and a note. The
 * constructor assembles the nested layouts once. onMeasure reflows them on every measure pass,
 * stacking the price and badge when fonts are large or the width is short. When the view model's
 * retries equals 2, smaller paddings and text sizes are used throughout.
 */
package app.aurora;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

public final class PlanOptionView extends LinearLayout {
    /**
     * Horizontal row holding the title row first and the price stack second; onMeasure fetches
     * both by this child order.
     */
    public final LinearLayout priceContainer;
    public final TextView title;
    public final TextView price;
    public final TextView subtitle;
    public final TextView periodLabel;
    public final TextView badge;
    public final TextView note;
    public final RadioCircleView icon;
    /**
     * Its ordinal indexes three-element arrays for the view id and strings, so the enum order must
     * match those arrays, and an ordinal above 2 would throw.
     */
    public final SubscriptionPeriod plan;
    public final ProPaywallActivity activity;

    public PlanOptionView(ProPaywallActivity activity, SubscriptionPeriod plan) {
        super(activity);
        this.activity = activity;
        this.plan = plan;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(activity.dpToPx(activity.viewModel.retries == 2 ? 14 : 16), activity.dpToPx(9), activity.dpToPx(14), activity.dpToPx(9));
        // Gives each plan its own view id, picked by ordinal in the same order as the string
        // arrays below.
        setId(new int[]{R.id.pro_plan_lifetime, R.id.pro_plan_month, R.id.pro_plan_6_months}[plan.ordinal()]);
        icon = new RadioCircleView(activity);
        addView(icon, new LayoutParams(activity.dpToPx(26), activity.dpToPx(30)));
        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(VERTICAL);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = activity.dpToPx(12);
        addView(textLayout, textParams);
        priceContainer = new LinearLayout(getContext());
        priceContainer.setGravity(Gravity.CENTER_VERTICAL);
        title = activity.createTextView(activity.getString(new int[]{R.string.pro_paywall_plan_lifetime, R.string.pro_paywall_plan_month, R.string.pro_paywall_plan_6_months}[plan.ordinal()]), activity.viewModel.retries == 2 ? 17f : 19f, -657153, true);
        // Starts as a dash placeholder.
        price = activity.createTextView("\u2014", activity.viewModel.retries == 2 ? 18f : 20f, -657153, true);
        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The badge is built for every plan so onMeasure can always measure its text, but it is
        // attached only for the six-month plan.
        badge = activity.createTextView(activity.getString(R.string.pro_paywall_best_price_badge), 9f, -16767716, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(activity.dpToPx(6), activity.dpToPx(3), activity.dpToPx(6), activity.dpToPx(3));
        Drawable badgeBg = activity.createRoundedDrawable(-12386389, 6f, 0, 0);
        badge.setBackground(badgeBg);
        if (plan == SubscriptionPeriod.SIX_MONTHS) {
            LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            badgeParams.leftMargin = activity.dpToPx(6);
            titleRow.addView(badge, badgeParams);
        }
        priceContainer.addView(titleRow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout priceStack = new LinearLayout(getContext());
        priceStack.setOrientation(VERTICAL);
        priceStack.setGravity(Gravity.END);
        priceStack.addView(price, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        priceContainer.addView(priceStack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The text column stacks three rows: title and price, the detail line, then the note.
        textLayout.addView(priceContainer, ProPaywallActivity.createMatchWrapParams());
        LinearLayout detailRow = new LinearLayout(getContext());
        detailRow.setGravity(Gravity.CENTER_VERTICAL);
        subtitle = activity.createTextView(
                activity.getString(activity.viewModel.retries == 2 ? 2131952073 : 2131952072),
                activity.viewModel.retries == 2 ? 11f : 12f,
                -5390637,
                false
        );
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        periodLabel = activity.createTextView(
                activity.getString(new int[]{2131952094, 2131952095, 2131952090}[plan.ordinal()]),
                activity.viewModel.retries == 2 ? 11f : 12f,
                -5390637,
                false
        );
        LayoutParams subtitleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        subtitleParams.rightMargin = activity.dpToPx(7);
        detailRow.addView(subtitle, subtitleParams);
        detailRow.addView(periodLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams detailParams = ProPaywallActivity.createMatchWrapParams();
        detailParams.topMargin = activity.dpToPx(4);
        textLayout.addView(detailRow, detailParams);
        // The note starts empty and takes the full width under the detail line.
        note = activity.createTextView("", 12f, -12386389, true);
        LayoutParams noteParams = ProPaywallActivity.createMatchWrapParams();
        noteParams.topMargin = activity.dpToPx(4);
        textLayout.addView(note, noteParams);
        setFocusable(true);
        // The click and accessibility handlers both receive this row and its plan.
        setOnClickListener(new ClickRouter(this, plan, 1));
        setAccessibilityDelegate(new RadioAccessibilityDelegate(this, plan, 1));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Hiding the text column's descendants from accessibility makes the whole row read as one
        // item through the delegate set above.
        textLayout.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float fontScale = getResources().getConfiguration().fontScale;
        // Put the price under the title on large fonts or when the price takes too much of the width
        boolean stackedPrice = fontScale > 1.3f || price.getPaint().measureText(price.getText().toString()) > MeasureSpec.getSize(widthMeasureSpec) * 0.37f;
        // Example: with a 1000 px width spec the limit is 370 px, so a price text measuring 400 px
        // is stacked even at normal font scale.
        priceContainer.setOrientation(stackedPrice ? VERTICAL : HORIZONTAL);
        // These lookups depend on the constructor adding titleRow first and priceStack second.
        LinearLayout titlePricePair = (LinearLayout) priceContainer.getChildAt(0);
        View pricePair = priceContainer.getChildAt(1);
        // When stacked, the title row fills the width. Side by side, it takes the leftover weight
        // while the price keeps its own width.
        titlePricePair.setLayoutParams(new LayoutParams(stackedPrice ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, stackedPrice ? 0 : 1f));
        pricePair.setLayoutParams(new LayoutParams(stackedPrice ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Badge width and 24 dp are added even for plans without a badge, but only the six-month
        // check below uses the sum.
        float titlePricePairWidth = title.getPaint().measureText(title.getText().toString()) + badge.getPaint().measureText(badge.getText().toString()) + activity.dpToPx(24);
        float priceWidth = price.getPaint().measureText(price.getText().toString());
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int iconWidth = activity.dpToPx(82);
        // Move the badge under the title when title and badge do not fit beside the price
        boolean stackedPricePair = stackedPrice || (
                plan == SubscriptionPeriod.SIX_MONTHS && titlePricePairWidth > availableWidth - iconWidth - priceWidth
        );
        titlePricePair.setOrientation(stackedPricePair ? VERTICAL : HORIZONTAL);
        title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Orientations and params are set before super.onMeasure so this same pass measures the
        // new arrangement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
