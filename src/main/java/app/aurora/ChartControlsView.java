/*
 * Builds a vertical chart-control panel in code: a header, two rows that each pair a chart with a
 * legend, four value labels, a seek bar with a label that follows the thumb, playback buttons, a
 * status line and a detail panel. Clicks and seeks are handed to the ForecastViewModel through
 * listener objects that are told apart by a mode number. The panel observes model.liveState
 * through a ChartStateObserver. onMeasure sizes both chart rows from the available width, and
 * updateLabelPosition places the tooltip label from the model's playerState.
 */
package app.aurora;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;


import java.text.SimpleDateFormat;

public final class ChartControlsView extends LinearLayout {
    public static final int DEFAULT_MODE = View.VISIBLE;
    public final ForecastViewModel model;
    public final ProgressBar progressBar;
    public final LinearLayout primaryRow;
    public final LinearLayout secondaryRow;
    public final ZoomView primaryChart;
    public final ZoomView secondaryChart;
    public final GraphView primaryLegend;
    public final GraphView secondaryLegend;
    public final AppCompatTextView titleText;
    public final TextView[] valueViews = new TextView[4];
    public final AppCompatSeekBar seekBar;
    public final FrameLayout labelContainer;
    public final AppCompatTextView tooltipLabel;
    public final AppCompatButton liveButton;
    public final AppCompatButton speed4Button;
    public final AppCompatButton speed8Button;
    public final AppCompatButton playButton;
    public final AppCompatTextView statusText;
    public final ReviewBannerView detailPanel;
    /**
     * Screen density is cached once here. dpToPx multiplies by it and rounds, so 10dp at density
     * 2.75 gives 27.5, which rounds to 28px.
     */
    public final float density;
    public SimpleDateFormat dateTimeFormat;
    public SimpleDateFormat dayFormat;
    public long shownTime = Long.MIN_VALUE;
    public SampledSeries labelledSequence;
    public BitmapPair shownFrame;
    public String formatLocale;
    public String formatZone;
    /**
     * live selects the variant: a visible title, the two icon buttons, the view id and the detail
     * panel's source string all depend on it.
     */
    public ChartControlsView(AppCompatActivity host, LifecycleOwner lifecycleOwner, ForecastViewModel model, boolean live) {
        super(host);
        this.model = model;
        density = getResources().getDisplayMetrics().density;
        setId(live ? 2131362067 : 2131362062);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dpToPx(10f), dpToPx(12f), dpToPx(10f), dpToPx(16f));
        // Black fill with 22dp corners and a 1dp border, because createRoundedBackground adds a
        // stroke for any nonzero stroke color.
        setBackground(createRoundedBackground(0xFF000000, 22, 0xFF243946));
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        AppCompatTextView headerTitle = createTextView(19, 0xFFFFFFFF, getStringRes(2131951749));
        headerTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        ViewCompat.setAccessibilityHeading(headerTitle, true);
        // Outside live mode the title is only hidden and never added to the header, so the header
        // then holds the progress bar alone.
        if (live) {
            header.addView(headerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            headerTitle.setVisibility(View.GONE);
        }
        progressBar = new ProgressBar(host);
        progressBar.setVisibility(View.GONE);
        // The progress bar sits in the header at 20dp square and stays GONE until something makes
        // it visible.
        header.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(20f), dpToPx(20f)));
        if (live) {
            // Both icon buttons exist only in live mode. They use LinkClickListener constructors
            // that take host and model in opposite orders, so each button gets a different
            // handler.
            View starButton = createIconButton(2131230910, 2131951724);
            starButton.setId(2131362068);
            starButton.setOnClickListener(new LinkClickListener(host, model));
            header.addView(starButton);
        }
        if (live) {
            View magnifierButton = createIconButton(2131230935, 2131951729);
            magnifierButton.setId(2131362066);
            magnifierButton.setOnClickListener(new LinkClickListener(model, host));
            header.addView(magnifierButton);
        }
        addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        primaryChart = new ZoomView(host);
        primaryChart.setId(2131362065);
        primaryChart.setContentDescription(getStringRes(2131951727));
        secondaryChart = new ZoomView(host);
        secondaryChart.setId(2131362081);
        secondaryChart.setContentDescription(getStringRes(2131951747));
        primaryLegend = new GraphView(host, true);
        primaryLegend.setId(2131362064);
        secondaryLegend = new GraphView(host, false);
        secondaryLegend.setId(2131362080);
        // Each row puts its chart at 0.54 of the width and its legend at 0.46. The 160dp starting
        // height is replaced in onMeasure.
        primaryRow = createRow(primaryChart, primaryLegend);
        secondaryRow = createRow(secondaryChart, secondaryLegend);
        addView(primaryRow);
        addView(secondaryRow);
        // The legend line pairs a solid-dash marker and a dotted marker with two strings, spaced
        // apart on one centered line.
        String legendText = "— " + getStringRes(2131951734) + "     ┄ " + getStringRes(2131951730);
        AppCompatTextView legendView = createTextView(12, Color.rgb(153, 157, 165), legendText);
        legendView.setGravity(Gravity.CENTER);
        legendView.setPadding(0, dpToPx(8f), 0, dpToPx(8f));
        addView(legendView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleText = createTextView(14, 0xFFFFFFFF, "—");
        titleText.setId(2131362077);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, dpToPx(4f), 0, dpToPx(12f));
        addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout valueRow = new LinearLayout(host);
        // The four labels share the width equally. The first is start-aligned, the last
        // end-aligned and the two middle ones centered, and all show a dash until filled in.
        for (int i = 0; i < valueViews.length; i++) {
            valueViews[i] = createTextView(11, -3355444, "—");
            valueViews[i].setGravity(i == 0 ? Gravity.START : (i == 3 ? Gravity.END : Gravity.CENTER));
            valueRow.addView(valueViews[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        valueRow.setPadding(dpToPx(6f), 0, dpToPx(6f), 0);
        addView(valueRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar = new AppCompatSeekBar(host, null, android.R.attr.seekBarStyle);
        seekBar.setId(2131362083);
        // A maximum of one million steps lets the seek position map to a fine fraction of the
        // timeline rather than to coarse steps.
        seekBar.setMax(1_000_000);
        seekBar.setContentDescription(getStringRes(2131951748));
        GradientDrawable trackBackground = createRoundedBackground(Color.rgb(53, 53, 55), 2, 0);
        GradientDrawable trackProgress = createRoundedBackground(Color.rgb(94, 184, 222), 2, 0);
        // The progress layer is clipped horizontally from the left, so only the part up to the
        // thumb shows the blue fill over the grey track.
        ClipDrawable progressDrawable = new ClipDrawable(trackProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable trackDrawable = new LayerDrawable(new Drawable[] {trackBackground, progressDrawable});
        // The SeekBar looks up its background and progress layers by these standard ids. Without
        // them the clip level would not follow the progress.
        trackDrawable.setId(0, android.R.id.background);
        trackDrawable.setId(1, android.R.id.progress);
        // Both layers are drawn 4dp tall and centered vertically inside the 48dp-high seek bar.
        for (int layer = 0; layer < 2; layer++) {
            trackDrawable.setLayerGravity(layer, Gravity.CENTER_VERTICAL);
            trackDrawable.setLayerHeight(layer, dpToPx(4f));
        }
        seekBar.setProgressDrawable(trackDrawable);
        // Turns off the split track, so the track is drawn continuously under the thumb instead of
        // with a gap around it.
        seekBar.setSplitTrack(false);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(94, 184, 222)));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48f)));
        seekBar.setOnSeekBarChangeListener(new TrackSeekListener(model, 1));
        labelContainer = new FrameLayout(host);
        String liveButtonText = getStringRes(2131951735);
        tooltipLabel = createTextView(12, Color.rgb(0, 162, 255), liveButtonText);
        labelContainer.addView(tooltipLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The label slot is the larger of 25dp and one line of label text plus 4dp. At density 3,
        // with 48px font spacing, that is max(75, 48 + 12) = 75px.
        int sliderSlotHeight = dpToPx(25f);
        int tooltipContentHeight = (int) Math.ceil(tooltipLabel.getPaint().getFontSpacing());
        int slotHeight = Math.max(sliderSlotHeight, tooltipContentHeight + dpToPx(4f));
        addView(labelContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slotHeight));
        // Re-runs positioning logic through a LayoutChangeDispatcher (mode 1) whenever the label
        // container's layout changes.
        labelContainer.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 1));
        PaywallLayout controlsRow = new PaywallLayout(this, host);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        liveButton = createTextButton(getStringRes(2131951735));
        liveButton.setId(2131362070);
        // TimerClickListener modes 0 to 3 belong to the live, 4×, 8× and play buttons in that
        // order.
        liveButton.setOnClickListener(new TimerClickListener(model, 0));
        controlsRow.addView(liveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        liveButton.setSingleLine(true);
        // The live button stays on one line and shrinks its text from 16sp down to 12sp in 1sp
        // steps (unit 2 is SP) when its label is long.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(liveButton, 12, 16, 1, 2);
        LinearLayout speedGroup = new LinearLayout(host);
        speedGroup.setBackground(createRoundedBackground(Color.rgb(15, 15, 18), 22, 0));
        speed4Button = createTextButton("4×");
        speed8Button = createTextButton("8×");
        speed4Button.setId(2131362078);
        speed8Button.setId(2131362079);
        speed4Button.setContentDescription(getStringRes(2131951739) + " 4×");
        speed8Button.setContentDescription(getStringRes(2131951739) + " 8×");
        speed4Button.setOnClickListener(new TimerClickListener(model, 1));
        speed8Button.setOnClickListener(new TimerClickListener(model, 2));
        speedGroup.addView(speed4Button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        speedGroup.addView(speed8Button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The speed group takes an equal weighted share of the row, with 12dp margins that keep it
        // apart from the live and play buttons.
        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        speedParams.setMargins(dpToPx(12f), 0, dpToPx(12f), 0);
        controlsRow.addView(speedGroup, speedParams);
        playButton = createTextButton("▶");
        playButton.setId(2131362071);
        playButton.setOnClickListener(new TimerClickListener(model, 3));
        controlsRow.addView(playButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(controlsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String hintEn = getStringRes(2131951745);
        AppCompatTextView hintView = createTextView(11, Color.rgb(153, 157, 165), hintEn);
        hintView.setPadding(0, dpToPx(15f), 0, dpToPx(8f));
        addView(hintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText = createTextView(12, Color.rgb(166, 193, 209), "");
        statusText.setId(2131362082);
        statusText.setVisibility(View.GONE);
        statusText.setPadding(0, dpToPx(4f), 0, dpToPx(8f));
        // Live region 1 is the polite mode, so accessibility services announce text changes
        // without interrupting current speech. The view starts hidden.
        statusText.setAccessibilityLiveRegion(1);
        addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String panelSource = live ? "charts" : "solar_wind_forecast";
        detailPanel = new ReviewBannerView(host, lifecycleOwner, model, panelSource);
        addView(detailPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Observation is tied to lifecycleOwner, so updates stop when that owner is destroyed.
        model.liveState.observe(lifecycleOwner, new ChartStateObserver(this));
    }

    public final AppCompatTextView createTextView(int sizeSp, int textColor, String text) {
        AppCompatTextView textView = new AppCompatTextView(getContext(), null);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Icon buttons have a transparent background, a fixed light-blue tint and a 48dp square touch
     * target.
     */
    public final AppCompatImageButton createIconButton(int drawableRes, int descriptionRes) {
        AppCompatImageButton imageButton = new AppCompatImageButton(getContext(), null);
        imageButton.setImageResource(drawableRes);
        imageButton.setColorFilter(Color.rgb(166, 207, 235));
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(getStringRes(descriptionRes));
        imageButton.setPadding(dpToPx(6f), dpToPx(6f), dpToPx(6f), dpToPx(6f));
        imageButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(48f), dpToPx(48f)));
        return imageButton;
    }

    /**
     * Text buttons are 48dp tall at minimum and use a rounded dark background.
     */
    public final AppCompatButton createTextButton(String text) {
        AppCompatButton textButton = new AppCompatButton(getContext(), null);
        textButton.setText(text);
        textButton.setTextSize(16f);
        textButton.setAllCaps(false);
        textButton.setTextColor(Color.WHITE);
        // Both minimum widths are cleared so that the weighted LayoutParams can shrink the buttons
        // below the theme's default button width.
        textButton.setMinWidth(0);
        textButton.setMinimumWidth(0);
        textButton.setMinHeight(dpToPx(48f));
        textButton.setPadding(dpToPx(6f), dpToPx(8f), dpToPx(6f), dpToPx(8f));
        // Clears the AppCompat background tint. Without this the tint would recolor the rounded
        // background set on the next line.
        ViewCompat.setBackgroundTintList(textButton, null);
        textButton.setBackground(createRoundedBackground(Color.rgb(24, 24, 26), 13, 0));
        return textButton;
    }

    public final String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Chart rows take 44% of the content width, but never less than a font-scaled minimum.
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Example: a 1080px width spec at density 3 with 30px padding on each side leaves 1020px.
        // 0.44 × 1020 gives 448, but the minimum of 150dp × fontScale 1.0 is 450px, so both rows
        // become 450px tall.
        int targetHeight = Math.max((int) (contentWidth * 0.44f), dpToPx(150f * getResources().getConfiguration().fontScale));
        // The null check skips the resize if measuring happens before the rows exist; the rows are
        // resized here before super measures the children.
        if (primaryRow != null) {
            primaryRow.getLayoutParams().height = targetHeight;
            secondaryRow.getLayoutParams().height = targetHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final LinearLayout createRow(ZoomView chart, GraphView legend) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(chart, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.54f));
        row.addView(legend, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.46f));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(160f));
        rowParams.topMargin = dpToPx(8f);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * radiusDp is converted to pixels. A strokeColor of 0 means no border, so a fully transparent
     * black border can't be asked for.
     */
    public final GradientDrawable createRoundedBackground(int color, int radiusDp, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        if (strokeColor != 0) {
            background.setStroke(dpToPx(1f), strokeColor);
        }
        return background;
    }

    public final int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    // Centers the label over the slider position, kept inside the container bounds.
    public final void updateLabelPosition() {
        // Nothing is done while there is no series or while the container has not been laid out
        // yet (width 0), since neither the fraction nor the clamp range would make sense.
        if (model.playerState.series == null || labelContainer.getWidth() == 0) {
            return;
        }
        double fraction = model.playerState.series.fractionAt(model.playerState.lastUpdate);
        float trackStart = seekBar.getPaddingLeft();
        float trackWidth = (float) seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Example: a 1000px seek bar with 50px padding on each side has a 900px track. At fraction
        // 0.5 the thumb is at 500, and a 200px label centers at x = 400.
        float centeredX = (float) (trackStart + trackWidth * fraction - tooltipLabel.getWidth() / 2.0);
        // Clamped to the range from 0 to the container width minus the label width. In the
        // example, fraction 1.0 gives 850, which is clamped to 800 so the label stays fully
        // visible.
        float clampedX = Math.max(0f, Math.min((float) labelContainer.getWidth() - tooltipLabel.getWidth(), centeredX));
        tooltipLabel.setX(clampedX);
    }
}
