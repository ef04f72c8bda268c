package app.aurora;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;

import app.dispatch.UiTask;

/**
 * Observer of the Enlil player state (ForecastViewModel.liveState) that ChartControlsView
 * registers (the old A2.StateObserver(this, 6), kind 6 of app.dispatch.ApiClient): updates the
 * controls, the review banner, the time labels and the frame shown. Moved out of ApiClient
 * unchanged; its member names still follow the old state class.
 */
public final class ChartStateObserver implements androidx.lifecycle.Observer {
    public final ChartControlsView owner;

    public ChartStateObserver(ChartControlsView owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object value) {
        Object owner = this.owner;
            ForecastState state = (ForecastState) value;
            ChartControlsView view = (ChartControlsView) owner;
            view.progressBar.setVisibility(state.loading ? 0 : 8);
            androidx.appcompat.widget.AppCompatSeekBar seekBar = view.seekBar;
            // Seeking and playback controls are usable only once a frame sequence exists.
            seekBar.setEnabled(state.series != null);
            view.liveButton.setEnabled(state.series != null);
            AppCompatButton playButton = view.playButton;
            playButton.setEnabled(state.series != null);
            View speed4Button = view.speed4Button;
            speed4Button.setEnabled(state.series != null);
            View speed8Button = view.speed8Button;
            speed8Button.setEnabled(state.series != null);
            playButton.setText(state.playing ? "\u2161" : "\u25b6");
            playButton.setContentDescription(view.getStringRes(state.playing ? 2131951737 : 2131951738));
            speed4Button.setBackground(view.createRoundedBackground(state.stepSize == 4 ? Color.rgb(25, 91, 133) : Color.rgb(15, 15, 18), 22, 0));
            speed8Button.setBackground(view.createRoundedBackground(state.stepSize == 8 ? Color.rgb(25, 91, 133) : Color.rgb(15, 15, 18), 22, 0));
            speed4Button.setSelected(state.stepSize == 4);
            speed8Button.setSelected(state.stepSize == 8);
            TagLogger banner;
            // A banner that is present but not flagged visible is treated the same as no
            // banner.
            if (state.loaded) {
                banner = state.logger;
            } else {
                banner = null;
            }
            ReviewBannerView bannerView = view.detailPanel;
            if (banner == null) {
                // Clearing the stored banner when hidden makes the next visible banner
                // always rebuild its layout.
                bannerView.pendingTip = null;
                bannerView.frameClock.next = null;
                bannerView.setVisibility(8);
            } else {
                TagLogger previous = bannerView.pendingTip;
                String bannerKind = banner.tag;
                // the layout is only rebuilt when the banner type changes
                boolean rebuild = !(previous != null && "review".equals(previous.tag) == "review".equals(bannerKind));
                bannerView.pendingTip = banner;
                if (rebuild) {
                    bannerView.removeAllViews();
                    bannerView.setOnClickListener(null);
                    bannerView.setClickable(false);
                    bannerView.setFocusable(false);
                    bannerView.setContentDescription(null);
                    if ("review".equals(bannerKind)) {
                        bannerView.setPadding(bannerView.toPixels(12), bannerView.toPixels(12), bannerView.toPixels(12), bannerView.toPixels(12));
                        bannerView.setOrientation(1);
                        bannerView.setGravity(8388611);
                        bannerView.setMinimumHeight(bannerView.toPixels(120));
                        AppCompatTextView title = bannerView.createLabel(2131951744, 16, -1);
                        title.setId(2131362075);
                        title.setTypeface(null, 1);
                        bannerView.addView(title, new LinearLayout.LayoutParams(-1, -2));
                        View bodyLabel = bannerView.createLabel(2131951743, 13, Color.rgb(192, 219, 225));
                        bodyLabel.setId(2131362074);
                        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
                        bodyParams.topMargin = bannerView.toPixels(4);
                        bodyParams.bottomMargin = bannerView.toPixels(10);
                        bannerView.addView(bodyLabel, bodyParams);
                        Context context = bannerView.getContext();
                        AppCompatButton button = new AppCompatButton(context, null);
                        button.setId(2131362061);
                        button.setText(2131951742);
                        button.setTextColor(Color.rgb(75, 238, 218));
                        button.setTextSize(14.0F);
                        button.setAllCaps(false);
                        button.setTypeface(Typeface.create("sans-serif-medium", 0));
                        button.setMinHeight(bannerView.toPixels(48));
                        button.setMinimumHeight(bannerView.toPixels(48));
                        button.setMinWidth(0);
                        button.setMinimumWidth(0);
                        button.setPadding(bannerView.toPixels(14), bannerView.toPixels(8), bannerView.toPixels(14), bannerView.toPixels(8));
                        androidx.core.view.ViewCompat.setBackgroundTintList(button, null);
                        int accent = Color.rgb(75, 238, 218);
                        GradientDrawable outline = new GradientDrawable();
                        outline.setColor(0);
                        outline.setCornerRadius(bannerView.toPixels(12));
                        outline.setStroke(bannerView.toPixels(1), accent);
                        button.setBackground(outline);
                        Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(bannerView.getContext(), 2131231134);
                        if (icon != null) {
                            Drawable tinted = icon.mutate();
                            tinted.setTint(Color.rgb(75, 238, 218));
                            tinted.setBounds(0, 0, bannerView.toPixels(20), bannerView.toPixels(20));
                            button.setCompoundDrawablesRelative(tinted, null, null, null);
                            button.setCompoundDrawablePadding(bannerView.toPixels(8));
                        }
                        button.setOnClickListener(new ButtonClickListener(bannerView, 1));
                        bannerView.addView(button, new LinearLayout.LayoutParams(-2, -2));
                    } else {
                        bannerView.setPadding(bannerView.toPixels(12), bannerView.toPixels(10), bannerView.toPixels(12), bannerView.toPixels(10));
                        bannerView.setOrientation(0);
                        bannerView.setGravity(16);
                        bannerView.setMinimumHeight(bannerView.toPixels(52));
                        TextView message = bannerView.createLabel(2131951740, 12, Color.rgb(204, 237, 255));
                        message.setTypeface(Typeface.create("sans-serif-medium", 0));
                        bannerView.addView(message, new LinearLayout.LayoutParams(0, -2, 1.0F));
                        AppCompatTextView badge = bannerView.createLabel(2131951732, 13, Color.rgb(0, 20, 23));
                        badge.setGravity(17);
                        badge.setTypeface(null, 1);
                        badge.setPadding(bannerView.toPixels(12), bannerView.toPixels(7), bannerView.toPixels(12), bannerView.toPixels(7));
                        badge.setMinHeight(bannerView.toPixels(32));
                        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                        int[] colors = {Color.rgb(51, 255, 166), Color.rgb(77, 191, 255)};
                        GradientDrawable gradient = new GradientDrawable(orientation, colors);
                        gradient.setCornerRadius(bannerView.toPixels(16));
                        badge.setBackground(gradient);
                        badge.setId(2131362061);
                        ViewGroup.MarginLayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                        badgeParams.setMarginStart(bannerView.toPixels(12));
                        bannerView.addView(badge, badgeParams);
                        bannerView.setContentDescription(bannerView.getResources().getString(2131951740) + ". "
                                + bannerView.getResources().getString(2131951732));
                        bannerView.setFocusable(true);
                        bannerView.setOnClickListener(new ButtonClickListener(bannerView, 0));
                    }
                }
                bannerView.setVisibility(0);
                bannerView.postInvalidateOnAnimation();
            }
            int statusRes;
            // Status priority is waiting for live, then stuck, then a sequence ending
            // before now, then a sparse sequence. 0 means no status and hides the text.
            if (state.waitingForLive) {
                statusRes = 2131951750;
            } else if (state.stuck) {
                statusRes = 2131951731;
            } else {
                SampledSeries current = state.series;
                if (current != null && current.lastTime() < state.lastUpdate) {
                    statusRes = 2131951728;
                } else {
                    SampledSeries latest = state.series;
                    if (latest != null && latest.sparse) {
                        statusRes = 2131951736;
                    } else {
                        statusRes = 0;
                    }
                }
            }
            AppCompatTextView statusText = view.statusText;
            statusText.setVisibility(statusRes == 0 ? 8 : 0);
            if (statusRes != 0) {
                statusText.setText(statusRes);
            }
            SampledSeries sequence = state.series;
            if (sequence != null) {
                int index = state.selectedIndex;
                if (index >= 0) {
                    long time = ((TimestampedText) sequence.points.get(index)).timestamp;
                    Locale locale = view.getResources().getConfiguration().locale;
                    TimeZone zone = TimeZone.getDefault();
                    // date formats are rebuilt when the locale or time zone changes
                    boolean formatsChanged;
                    // Cached formats are reused only while both the locale string and the
                    // zone ID match the ones they were built for.
                    if (view.dateTimeFormat != null && locale.toString().equals(view.formatLocale) && zone.getID().equals(view.formatZone)) {
                        formatsChanged = false;
                    } else {
                        formatsChanged = true;
                    }
                    if (formatsChanged) {
                        view.formatLocale = locale.toString();
                        view.formatZone = zone.getID();
                        String pattern = DateFormat.getBestDateTimePattern(locale, "yMMMd") + " \u00b7 HH:mm (zzz)";
                        (view.dateTimeFormat = new SimpleDateFormat(pattern, locale)).setTimeZone(zone);
                        String dayPattern = DateFormat.getBestDateTimePattern(locale, "MMMd");
                        (view.dayFormat = new SimpleDateFormat(dayPattern, locale)).setTimeZone(zone);
                    }
                    // The time text and the seek bar description are rewritten only when
                    // the shown time or the formats changed.
                    if (formatsChanged || time != view.shownTime) {
                        view.shownTime = time;
                        String formatted = view.dateTimeFormat.format(new Date(time));
                        AppCompatTextView timeText = view.titleText;
                        timeText.setText(formatted);
                        seekBar.setContentDescription(view.getStringRes(2131951748) + ": " + timeText.getText());
                    }
                    if (!state.seeking) {
                        // The fraction is scaled to the bar's range. For example, progress
                        // 0.25 with a max of 1000 gives 250. The bar is left alone while
                        // the user drags it, so the drag is not overwritten.
                        seekBar.setProgress((int) Math.round(state.selectedFraction * seekBar.getMax()));
                    }
                    // Axis labels are recomputed only for a new sequence object or new
                    // formats.
                    if (formatsChanged || view.labelledSequence != state.series) {
                        view.labelledSequence = state.series;
                        for (int i = 0; i < 4; i++) {
                            TextView label = view.valueViews[i];
                            java.text.DateFormat format = view.dayFormat;
                            long start = state.series.firstTime();
                            // Four labels split the span evenly. Multiplying before
                            // dividing keeps precision: first 0 and last 3600000 give 0,
                            // 1200000, 2400000 and 3600000.
                            long labelTime = (state.series.lastTime() - state.series.firstTime()) * i / 3L + start;
                            label.setText(format.format(new Date(labelTime)));
                        }
                    }
                    SampledSeries timelineSequence = state.series;
                    long timelineNow = state.lastUpdate;
                    view.primaryLegend.setRange(timelineSequence, time, timelineNow);
                    SampledSeries overviewSequence = state.series;
                    long overviewNow = state.lastUpdate;
                    view.secondaryLegend.setRange(overviewSequence, time, overviewNow);
                    UiTask task = new UiTask(view, 7);
                    view.labelContainer.post(task);
                }
            }
            if (state.frame != null) {
                long duration = state.resumeDelay;
                // The crossfade is skipped when system animations are off (API 26+), while
                // seeking, and while paused.
                if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                    duration = 0L;
                }
                if (state.seeking || !state.playing) {
                    duration = 0L;
                }
                BitmapPair shown = view.shownFrame;
                BitmapPair frame = state.frame;
                // With a zero duration the frame is reapplied even if it is the same
                // object, so an instant switch always lands on the current bitmaps.
                if (shown != frame || duration == 0L) {
                    Bitmap image = frame.first;
                    view.primaryChart.setImage(duration, image);
                    Bitmap overlay = state.frame.second;
                    view.secondaryChart.setImage(duration, overlay);
                    view.shownFrame = state.frame;
                }
            }
            return;
    }
}
