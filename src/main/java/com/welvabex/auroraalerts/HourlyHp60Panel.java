/*
 * Builds a rounded card in code, stacking four layers in one FrameLayout: a horizontally
 * scrollable KpChartView below a 44 dp top strip, an Hp60/Kp segmented toggle pinned to the top
 * end, a loading panel with spinner and text, and an upgrade panel with an icon, messages and a
 * GetProButton. The constructor creates every child and keeps each in a final field, and sets no
 * visibility, so all layers start visible and overlapping. Toggle changes go to a
 * RadioCheckListener bound to this panel, and taps on the upgrade panel and its button share one
 * DismissListener. ForecastDashboardLayout leaves this panel unscaled, so the dp sizes here hold.
 */
package com.welvabex.auroraalerts;

import app.dispatch.DismissListener;

import app.aurora.GradientDrawableRing;
import app.aurora.KpChartView;
import app.aurora.RadioCheckListener;
import app.aurora.WeatherIconView;
import app.aurora.AlertMarker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class HourlyHp60Panel extends FrameLayout {
    public static final int DEFAULT_SELECTION;
    public final KpChartView chartView;
    public final HorizontalScrollView chartScroller;
    public final RadioGroup toggleGroup;
    public final RadioButton hp60Button;
    public final RadioButton kpButton;
    public final LinearLayout loadingPanel;
    public final ProgressBar progressBar;
    public final TextView loadingText;
    public final LinearLayout upgradePanel;
    public boolean kpSelected;
    public AlertMarker sourceListener;

    static {
        DEFAULT_SELECTION = 0;
    }

    public HourlyHp60Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(190, 3, 21, 32));
        background.setCornerRadius(this.dpToPx(18.0f));
        background.setStroke(this.dpToPx(1.0f), Color.argb(75, 100, 158, 191));
        this.setBackground(background);
        // Clips children to the background's rounded outline so the chart and panels do not
        // overflow the corners.
        this.setClipToOutline(true);
        this.chartView = new KpChartView(context);
        this.chartScroller = new HorizontalScrollView(context);
        // Stretches the chart to at least the scroller's width when it is narrower.
        this.chartScroller.setFillViewport(true);
        this.chartScroller.setHorizontalScrollBarEnabled(true);
        // The chart wraps its own width, so a wider chart scrolls horizontally.
        this.chartScroller.addView(this.chartView, new LayoutParams(-2, -2));
        FrameLayout.LayoutParams chartParams = new LayoutParams(-1, -2);
        // A 44 dp top margin, the same height as the toggle strip, puts the chart below the
        // toggle.
        chartParams.topMargin = this.dpToPx(44.0f);
        this.addView(this.chartScroller, chartParams);
        this.toggleGroup = new RadioGroup(context);
        // 0 is HORIZONTAL.
        this.toggleGroup.setOrientation(0);
        this.toggleGroup.setPadding(this.dpToPx(2.0f), this.dpToPx(2.0f), this.dpToPx(2.0f), this.dpToPx(2.0f));
        GradientDrawable toggleBackground = new GradientDrawable();
        toggleBackground.setColor(Color.rgb(23, 46, 62));
        toggleBackground.setCornerRadius(this.dpToPx(22.0f));
        toggleBackground.setStroke(this.dpToPx(1.0f), Color.rgb(44, 101, 129));
        this.toggleGroup.setBackground(toggleBackground);
        this.hp60Button = this.createTabButton("Hp60");
        this.kpButton = this.createTabButton("Kp");
        // Replaces the generated ids with fixed resource ids, which the RadioGroup reports to its
        // check listener.
        this.hp60Button.setId(R.id.rb_tab_hp60);
        this.kpButton.setId(R.id.rb_tab_kp);
        this.toggleGroup.addView(this.hp60Button, new RadioGroup.LayoutParams(this.dpToPx(68.0f), this.dpToPx(40.0f)));
        this.toggleGroup.addView(this.kpButton, new RadioGroup.LayoutParams(this.dpToPx(60.0f), this.dpToPx(40.0f)));
        // 8388661 is Gravity.TOP | Gravity.END.
        FrameLayout.LayoutParams toggleParams = new LayoutParams(-2, this.dpToPx(44.0f), 8388661);
        toggleParams.rightMargin = this.dpToPx(8.0f);
        this.addView(this.toggleGroup, toggleParams);
        this.toggleGroup.setOnCheckedChangeListener(new RadioCheckListener(this, 0));
        this.loadingPanel = new LinearLayout(context);
        // 1 is VERTICAL and 17 is Gravity.CENTER.
        this.loadingPanel.setOrientation(1);
        this.loadingPanel.setGravity(17);
        this.loadingPanel.setPadding(this.dpToPx(16.0f), this.dpToPx(24.0f), this.dpToPx(16.0f), this.dpToPx(24.0f));
        this.progressBar = new ProgressBar(context);
        this.loadingPanel.addView(this.progressBar, new LinearLayout.LayoutParams(this.dpToPx(24.0f), this.dpToPx(24.0f)));
        this.loadingText = this.createTextView(false, "", 14);
        this.loadingPanel.addView(this.loadingText);
        // A 180 dp minimum keeps the card tall while it shows only the spinner.
        this.loadingPanel.setMinimumHeight(this.dpToPx(180.0f));
        this.addView(this.loadingPanel, new LayoutParams(-1, -2));
        this.upgradePanel = new LinearLayout(context);
        this.upgradePanel.setId(R.id.hourly_hp60_upgrade);
        this.upgradePanel.setOrientation(1);
        this.upgradePanel.setGravity(17);
        this.upgradePanel.setPadding(this.dpToPx(12.0f), this.dpToPx(12.0f), this.dpToPx(12.0f), this.dpToPx(12.0f));
        this.upgradePanel.setBackground(new GradientDrawableRing(this));
        this.upgradePanel.addView(new WeatherIconView(this, context), new LinearLayout.LayoutParams(this.dpToPx(42.0f), this.dpToPx(42.0f)));
        this.upgradePanel.addView(this.createTextView(true, this.getResources().getString(R.string.prod_sub_locked_feature), 18));
        this.upgradePanel.addView(this.createTextView(false, this.getResources().getString(R.string.settings_upgrade_plan_desc), 13));
        GetProButton getPro = new GetProButton(context, null);
        getPro.setId(R.id.settings_upgrade_button);
        // The text is cleared, and the label is kept as the content description for accessibility.
        getPro.setText("");
        getPro.setContentDescription(this.getResources().getString(R.string.settings_upgrade_plan));
        LinearLayout.LayoutParams proParams = new LinearLayout.LayoutParams(this.dpToPx(160.0f), this.dpToPx(48.0f));
        proParams.topMargin = this.dpToPx(5.0f);
        this.upgradePanel.addView(getPro, proParams);
        this.upgradePanel.addView(this.createTextView(false, this.getResources().getString(R.string.settings_upgrade_pinch_desc), 12));
        // One listener serves both the panel and its button, so a tap anywhere on the panel acts
        // like pressing the button.
        DismissListener dismissListener = new DismissListener(context, 5);
        this.upgradePanel.setOnClickListener(dismissListener);
        getPro.setOnClickListener(dismissListener);
        this.addView(this.upgradePanel, new LayoutParams(-1, -2));
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 2.625 is 47.25, which becomes 47.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * this.getResources().getDisplayMetrics().density);
    }

    public final RadioButton createTabButton(String text) {
        RadioButton button = new RadioButton(this.getContext());
        button.setId(View.generateViewId());
        // A null button drawable removes the radio circle, leaving only text over the background
        // set in updateTabColors.
        button.setButtonDrawable(null);
        button.setBackgroundTintList(null);
        button.setText(text);
        button.setTextSize(12.0f);
        button.setGravity(17);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        return button;
    }

    /**
     * Builds a fresh background for each tab on every call. The checked tab is filled and the
     * unchecked one gets color 0, fully transparent.
     */
    public final void updateTabColors() {
        RadioButton[] buttons = new RadioButton[]{this.hp60Button, this.kpButton};

        for (RadioButton button : buttons) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(this.dpToPx(20.0f));
            background.setColor(button.isChecked() ? Color.rgb(0, 103, 151) : 0);
            button.setBackground(background);
            button.setTextColor(button.isChecked() ? Color.WHITE : Color.rgb(170, 203, 222));
        }
    }

    /**
     * sp goes through setTextSize(float), so it is in scaled pixels. Typeface style 1 is BOLD.
     */
    public final TextView createTextView(boolean bold, String text, int sp) {
        TextView view = new TextView(this.getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setGravity(17);
        view.setTextColor(bold ? Color.WHITE : Color.rgb(195, 213, 226));
        if (bold) {
            view.setTypeface(null, 1);
        }

        view.setPadding(0, this.dpToPx(2.0f), 0, this.dpToPx(2.0f));
        return view;
    }

    public void setOnSourceChanged(AlertMarker listener) {
        this.sourceListener = listener;
    }
}
