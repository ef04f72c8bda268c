package com.welvabex.auroraalerts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aurora.FadeEdgeView;
import app.aurora.FragmentAction;
import app.aurora.GradientDrawableRing;

/**
 * Pro lock laid over the 27-day Kp forecast: the Pro mark in a ring (faded at its edges), a title and
 * a Get Pro button. The button runs the action given to setOnGetPro once until proClicked is cleared
 * again (KpForecastFragment.onResume), so repeated taps open one paywall.
 */
public final class LongForecastLockedView extends FrameLayout {
    public FragmentAction onGetPro;
    public boolean proClicked;

    public LongForecastLockedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));

        FadeEdgeView mark = new FadeEdgeView(this, context);
        mark.setImageResource(R.drawable.ic_cosmos_24px);
        mark.setBackground(new GradientDrawableRing(this));
        mark.setPadding(dp(18), dp(18), dp(18), dp(18));
        column.addView(mark, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView title = new TextView(context);
        title.setText(R.string.paid_feature);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16f);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(12), 0, dp(12));
        column.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        GetProButton button = new GetProButton(context, null);
        button.setText(R.string.long_forecast_get_pro);
        button.setOnClickListener(this::onProClick);
        column.addView(button, new LinearLayout.LayoutParams(dp(200), dp(56)));

        addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
    }

    public final void setOnGetPro(FragmentAction action) {
        this.onGetPro = action;
    }

    private void onProClick(View v) {
        if (proClicked || onGetPro == null) return;
        proClicked = true;
        onGetPro.run();
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
