package com.welvabex.auroraalerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.aurora.AppPrefs;
import app.aurora.ChartControlsView;
import app.aurora.EnlilClickListener;
import app.aurora.ForecastViewModel;
import app.aurora.MaxWidthFrameLayout2;
import app.aurora.PrefChangeListener;
import app.util.ContextHolder;

import java.lang.ref.WeakReference;

/**
 * WSA-Enlil solar-wind forecast screen: the Enlil player (ChartControlsView without the charts-tab
 * header) on its own, with close and help buttons. The player listens only while the screen is
 * resumed; a change of pro_access_revision reloads its frames then (PrefChangeListener kind 3).
 */
public final class EnlilForecastActivity extends AppCompatActivity {
    /** The screen most recently created, while it is alive. */
    public static WeakReference<EnlilForecastActivity> current;

    public ForecastViewModel viewModel;
    public boolean resumed;
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 3);

    /** Opens the screen; source names where it was opened from ("charts", "forecast"). */
    public static void launchFrom(Activity activity, String source) {
        Intent intent = new Intent(activity, EnlilForecastActivity.class);
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        viewModel = new ViewModelProvider(this, new ContextHolder(this, 3)).get(ForecastViewModel.class);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ImageButton help = new ImageButton(this);
        help.setImageResource(android.R.drawable.ic_menu_help);
        help.setBackgroundColor(Color.TRANSPARENT);
        help.setContentDescription(getString(R.string.enlil_help));
        help.setOnClickListener(new EnlilClickListener(this, 1));
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setContentDescription(getString(R.string.close));
        close.setOnClickListener(new EnlilClickListener(this, 0));
        bar.addView(help, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        MaxWidthFrameLayout2 host = new MaxWidthFrameLayout2(this, this);
        host.addView(new ChartControlsView(this, this, viewModel, false), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hostParams.gravity = Gravity.CENTER_HORIZONTAL;
        hostParams.setMargins(dp(16), 0, dp(16), dp(32));
        column.addView(host, hostParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AppPrefs.getInstance(this).getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        viewModel.setListening(true);
    }

    @Override
    protected void onPause() {
        resumed = false;
        viewModel.setListening(false);
        AppPrefs.getInstance(this).getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (current != null && current.get() == this) current = null;
        super.onDestroy();
    }
}
