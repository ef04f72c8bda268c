package com.welvabex.auroraalerts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.aurora.AppPrefs;
import app.aurora.NumberParser;
import app.aurora.PrefChangeListener;

/**
 * Notice over the oval map that the GPS location behind the map's GPS marker is old, or that a
 * fix is still awaited. The text is the app's GPS-age label (NumberParser.updateGpsAgeLabel on the
 * gps_age child); refreshRunnable re-checks it every minute while attached (sooner when the notice
 * ends), and location preference changes post it at once (PrefChangeListener kind 10).
 */
public final class OvationLocationWarningView extends FrameLayout {
    /** Value of a label that shows nothing. */
    public static final int NO_VALUE = 0;

    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the view is detached, nothing is reposted and the loop ends.
            if (!isAttachedToWindow()) return;
            NumberParser.updateGpsAgeLabel(OvationLocationWarningView.this);
            removeCallbacks(this);
            AppPrefs.getInstance(getContext());
            long remaining = AppPrefs.getPrefs().getLong("gps_age_notice_until", 0L) - System.currentTimeMillis();
            postDelayed(this, remaining > 0 ? Math.min(60000L, remaining) : 60000L);
        }
    };
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 10);

    public OvationLocationWarningView(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setId(R.id.gps_age);
        label.setTextColor(Color.rgb(255, 214, 102));
        label.setBackgroundColor(Color.argb(200, 8, 18, 33));
        label.setGravity(Gravity.CENTER);
        label.setVisibility(GONE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppPrefs.getInstance(getContext());
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        post(refreshRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }
}
