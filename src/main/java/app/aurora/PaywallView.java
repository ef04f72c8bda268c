/*
 * Builds the Pro paywall as one scrolling column made entirely in code. From top to bottom it
 * holds a hero with title, offer dates and subtitle, four feature rows, one row per subscription
 * plan, the subscribe button, a footer note that starts empty, and three links. The constructor
 * adds everything to content, a vertical layout that is the scroll view's only child.
 * Fill-viewport lets the weighted gaps, feature block, plan rows and bottom spacer share any
 * leftover height on tall screens. Clicks on subscribe and on the links go to listener, and the
 * plan rows stay reachable through rowViews.
 */
package app.aurora;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.DateIntervalFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import app.actions.ClickActionListener;
import app.dispatch.DismissListener;
import app.prefs.MultiRoleHolder;

import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Pro paywall screen: a title with the offer's date range, the feature list,
 * one row per subscription plan, the subscribe button, a footer note and the
 * legal links. Clicks are delegated to the supplied {@link MultiRoleHolder}, and
 * the height given in {@link #onMeasure(int, int)} is kept in
 * {@link #visibleHeightPx}.
 *
 * @see DateRange
 */
public final class PaywallView extends ScrollView {

    /**
     * Receives subscribe clicks through a DismissListener with code 12 and link clicks through a
     * ClickActionListener that carries the link index and 7.
     */
    public final MultiRoleHolder listener;
    public final PaywallLayout content;
    /**
     * The constructor gives it an empty string and never sets any other text.
     */
    public final TextView footerNote;
    public final AppCompatButton subscribeButton;
    /**
     * Holds one row for each SubscriptionPeriod value, added to the layout in the enum's declaration
     * order.
     */
    public final EnumMap<SubscriptionPeriod, RadioOptionView> rowViews =
            new EnumMap<>(SubscriptionPeriod.class);

    /**
     * Overwritten on every measure pass with the height the parent offered, before the scroll view
     * measures itself.
     */
    public int visibleHeightPx;

    public PaywallView(ProPaywallActivity activity, DateRange dateRange, MultiRoleHolder listener) {
        super(activity);
        this.listener = listener;
        // When content is shorter than the viewport, it is stretched to the viewport height, and
        // the weighted children then split the extra space.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);

        content = new PaywallLayout(this);
        content.setId(R.id.paywallContent);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(36), dp(18), dp(8));

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);

        // The 28dp right padding keeps the title clear of the right edge of the column.
        TextView title = createText(activity.getString(R.string.main_1), 27, 0xFFF5F8FF, true);
        title.setPadding(0, 0, dp(28), 0);
        hero.addView(title, matchWrapParams());

        Configuration configuration = getResources().getConfiguration();
        Locale locale;
        // On N and later the first entry of the locale list is used; older releases fall back to
        // the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        String dateText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses a UTC calendar so that day numbers turn into year fields without any local
            // offset.
            Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
            // The range bounds are counted in days since the epoch and are scaled by 86,400,000
            // here; a value of 2, for example, becomes 172,800,000 ms.
            long startMs = dateRange.startMillis * 24L * 60L * 60L * 1000L;
            start.setTimeInMillis(startMs);
            Calendar end = (Calendar) start.clone();
            end.setTimeInMillis(
                    dateRange.endMillis * 24L * 60L * 60L * 1000L);
            // The year is left out (MMMd) only when both ends fall in the same UTC year and that
            // year equals dateRange.year; otherwise yMMMd shows it.
            String skeleton = start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                    && start.get(Calendar.YEAR) == dateRange.year
                    ? "MMMd"
                    : "yMMMd";
            DateIntervalFormat intervalFormat = DateIntervalFormat.getInstance(skeleton, locale);
            // The formatter uses UTC to match the calendar above; a local offset could move each
            // end by a day.
            intervalFormat.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
            dateText = intervalFormat
                    .format(new android.icu.util.DateInterval(
                            dateRange.startMillis * 24L * 60L *
                                    60L * 1000L,
                            dateRange.endMillis * 24L * 60L * 60L * 1000L));
        } else {
            // Before N there is no interval formatter, so two MEDIUM dates, each with its year,
            // are joined by an en dash.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateText = dateFormat
                    .format(new Date(
                            dateRange.startMillis * 24L * 60L *
                                    60L * 1000L)) +
                    " – " + dateFormat
                    .format(new Date(
                            dateRange.endMillis * 24L * 60L * 60L * 1000L));
        }
        TextView dateView = createText(dateText, 30, 0xFF24FFD2, true);
        dateView.setId(R.id.paywallDateText);
        // Up to font scale 1.3 the date auto-sizes between 18 and 30sp in 1sp steps and is capped
        // at two lines; at larger scales it keeps a fixed 30sp with no line cap.
        if (getResources().getConfiguration().fontScale <= 1.3f) {
            dateView.setMaxLines(2);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(dateView, 18, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        hero.addView(dateView, matchWrapParams());

        TextView subtitle = createText(activity.getString(R.string.main_2), 14, 0xFFADBED3, false);
        LinearLayout.LayoutParams subtitleParams = matchWrapParams();
        subtitleParams.topMargin = dp(2);
        hero.addView(subtitle, subtitleParams);
        content.addView(hero, matchWrapParams());
        addGap();

        // Titles, bodies and icons are parallel arrays: index i builds row i. The loop runs to
        // featureTitles.length, so a shorter body or icon array throws.
        int[] featureTitles = {
                R.string.main_3, R.string.main_9, R.string.main_18, R.string.main_32};
        int[] featureBodies = {
                R.string.main_4, R.string.main_10, R.string.main_19, R.string.main_33};
        int[] iconIds = {
                R.drawable.welvabex, R.drawable.local_area, R.drawable.radar,
                R.drawable.solar_wind};

        LinearLayout features = new LinearLayout(activity);
        features.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < featureTitles.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconIds[i]);
            icon.setColorFilter(0xFF24FFD2);
            icon.setPadding(dp(5), dp(5), dp(5), dp(5));
            // A stroke colour of 0 means the icon background is drawn without a stroke.
            icon.setBackground(roundedBackground(0xB0002C30, 11, 0, 0));
            row.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));

            LinearLayout textStack = new LinearLayout(activity);
            textStack.setOrientation(LinearLayout.VERTICAL);
            textStack.addView(
                    createText(activity.getString(featureTitles[i]), 14, 0xFFF5F8FF, true),
                    matchWrapParams());
            textStack.addView(
                    createText(activity.getString(featureBodies[i]), 11.5f, 0xFFADBED3, false),
                    matchWrapParams());

            // Zero width with weight 1 gives the text whatever row width is left after the 34dp
            // icon and the 12dp margin.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.leftMargin = dp(12);
            row.addView(textStack, textParams);

            // Weight 1 on every row splits any extra height of the feature block equally among the
            // four rows.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            rowParams.bottomMargin = dp(6);
            features.addView(row, rowParams);
        }
        content.addView(features, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
        addGap();

        // One row per enum value, added and keyed in declaration order; each row takes weight 0.2
        // of the leftover height.
        for (SubscriptionPeriod plan : SubscriptionPeriod.values()) {
            RadioOptionView row = new RadioOptionView(this, plan);
            rowViews.put(plan, row);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
            rowParams.bottomMargin = dp(7);
            content.addView(row, rowParams);
        }
        addGap();

        subscribeButton = new AppCompatButton(activity, null);
        subscribeButton.setId(R.id.paywallSubscribe);
        subscribeButton.setText(R.string.subscribe);
        subscribeButton.setTextColor(0xFF001A17);
        subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        subscribeButton.setTypeface(null, Typeface.BOLD);
        subscribeButton.setAllCaps(false);
        subscribeButton.setPadding(dp(12), dp(8), dp(12), dp(8));
        subscribeButton.setMinHeight(dp(48));
        subscribeButton.setMinimumHeight(dp(48));
        // The theme's background tint is cleared so the gradient below shows in its own colours.
        ViewCompat.setBackgroundTintList(subscribeButton, null);

        GradientDrawable subscribeBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF18FFAC, 0xFF69FFE2});
        subscribeBg.setCornerRadius(dp(32));
        subscribeButton.setBackground(subscribeBg);
        subscribeButton.setOnClickListener(new DismissListener(listener, 12));
        content.addView(subscribeButton, matchWrapParams());

        footerNote = createText("", 9.5f, 0xFFADBED3, false);
        footerNote.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerParams = matchWrapParams();
        footerParams.topMargin = dp(6);
        content.addView(footerNote, footerParams);

        LinearLayout links = new LinearLayout(activity);
        links.setGravity(Gravity.CENTER);
        // The link ids and labels are parallel arrays. The index i handed to ClickActionListener
        // identifies the link: 0 restore, 1 terms, 2 privacy.
        int[] linkIds = {R.id.restore_button, R.id.paywallTermsOfService, R.id.paywallPrivacyPolicy};
        int[] linkLabels = {R.string.restore_purchases, R.string.terms, R.string.privacy};
        for (int i = 0; i < linkIds.length; i++) {
            // A separator goes before every link except the first, giving restore | terms |
            // privacy. Screen readers skip the bars.
            if (i > 0) {
                TextView separator = createText("|", 11, 0xFF58707D, false);
                separator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                links.addView(separator,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            TextView link = createText(activity.getString(linkLabels[i]), 10.5f, 0xFFADBED3, false);
            // OR-ing in the underline flag keeps the paint flags the link already has.
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setId(linkIds[i]);
            // A minimum height of 48dp gives each small-text link a full touch target.
            link.setMinHeight(dp(48));
            link.setGravity(Gravity.CENTER);
            link.setFocusable(true);
            link.setOnClickListener(new ClickActionListener(i, 7, listener));
            // Zero width with weight 1 splits the row width evenly among the three links.
            links.addView(link, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        content.addView(links, matchWrapParams());

        // The spacer is 1px wide with 0 height, so it only takes space when fill-viewport
        // stretching leaves height over, and then it gets weight 0.22.
        View bottomSpacer = new View(activity);
        bottomSpacer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(bottomSpacer, new LinearLayout.LayoutParams(
                1, 0, 0.22f));

        // Height is WRAP_CONTENT, as the scroll view needs; fill-viewport stretches it further
        // when the column is shorter than the screen.
        addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns a new instance on each call, so callers can set margins (subtitle, footer) without
     * affecting other views.
     */
    public static LinearLayout.LayoutParams matchWrapParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel; at density 2.75, dp(18) is 49.5
     * and rounds to 50.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Each gap is 12dp tall and has weight 0.16, so it also grows when the viewport has spare
     * height.
     */
    public final void addGap() {
        View gap = new View(getContext());
        gap.setTag("paywall_gap");
        content.addView(gap, new LinearLayout.LayoutParams(1, dp(12), 0.16f));
    }

    /**
     * Radius and stroke width are given in dp. With a strokeColor of 0 no stroke is drawn and
     * strokeWidthDp is ignored.
     */
    public final GradientDrawable roundedBackground(
            int color, int radiusDp, int strokeColor, float strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(strokeWidthDp), strokeColor);
        }
        return drawable;
    }

    /**
     * setTextSize(float) takes sp, so the text follows the user's font scale. Font padding is off
     * for tight stacking, and non-bold text keeps the default typeface.
     */
    public final TextView createText(String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return view;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is read from the spec before super runs, whatever the spec mode.
        visibleHeightPx = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
