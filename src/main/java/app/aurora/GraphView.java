/*
 * Draws two time series from a SampledSeries on one grid, the speeds list as a solid line and the
 * densities list as a dashed line. useFirstSeries chooses whether each TimedCoordinate's latitude
 * or longitude field is plotted. setRange stores the series and a start/end time window, updates
 * the accessibility text and requests a redraw. onDraw picks a y scale, lays out the plot area,
 * then rebuilds the paths and colour gradient only when the series object or the view size
 * changes. It then draws the lines, markers at the window edges, dots and a legend. valueAt
 * supplies the interpolated values at startTime for the dots, the legend and the description.
 */
package app.aurora;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.welvabex.auroraalerts.R;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class GraphView extends View {
    /**
     * True plots the latitude field with one fraction digit. False plots the longitude field with
     * whole numbers.
     */
    public final boolean useFirstSeries;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public final float scaledDensity;
    public final NumberFormat numberFormat;
    public final DashPathEffect longDash;
    public final DashPathEffect shortDash;

    /**
     * Path built from the densities list and drawn dashed across the whole plot.
     */
    public final Path primaryPath = new Path();
    /**
     * Path built from the speeds list and drawn solid, clipped at endTime.
     */
    public final Path secondaryPath = new Path();

    public SampledSeries series;

    public long startTime;
    public long endTime;

    public float plotLeft;
    public float plotRight;
    public float plotTop;
    public float plotBottom;
    /**
     * Value step between gridlines. The top of the axis is four steps.
     */
    public double yUnit;

    public LinearGradient gradient;
    public int renderedWidth;
    public int renderedHeight;
    /**
     * Cache keys for the built paths and gradient. They compare by object identity, so only a
     * different SampledSeries object or a size change rebuilds them.
     */
    public SampledSeries renderedSeries;

    public GraphView(final FragmentActivity activity, final boolean b) {
        super(activity);
        this.useFirstSeries = b;
        this.density = this.getResources().getDisplayMetrics().density;
        this.scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
        this.setFocusable(true);
        (this.numberFormat = NumberFormat.getNumberInstance(this.getResources().getConfiguration().locale)).setGroupingUsed(false);
        this.numberFormat.setMinimumFractionDigits(b ? 1 : 0);
        this.numberFormat.setMaximumFractionDigits(b ? 1 : 0);
        // Dash lengths are given in dp and scaled to pixels.
        this.longDash = new DashPathEffect(new float[]{7.0f * this.density, 10.0f * this.density}, 0.0f);
        this.shortDash = new DashPathEffect(new float[]{2.0f * this.density, 3.0f * this.density}, 0.0f);
    }

    // A missing value or a gap longer than maxGap starts a new segment.
    public final void buildPath(final Path path, final List<TimedCoordinate> list, final long maxGap) {
        // Reset clears earlier segments, so every call rebuilds the whole path. The plot bounds
        // must already be set, because x and y come from them.
        path.reset();
        TimedCoordinate previous = null;
        for (final TimedCoordinate point : list) {
            final Double value = this.useFirstSeries ? point.latitude : point.longitude;
            if (value == null) {
                previous = null;
            } else {
                final long timestamp = point.timestamp;
                if (previous == null || timestamp - previous.timestamp > maxGap) {
                    // A null previous value comes either from the first point or from a null value
                    // that broke the line.
                    path.moveTo(this.xForTime(timestamp), this.yForValue(value));
                } else {
                    path.lineTo(this.xForTime(timestamp), this.yForValue(value));
                }
                previous = point;
            }
        }
    }

    public final void setRange(final SampledSeries series, final long startTime, final long endTime) {
        String format = "—";
        this.series = series;
        this.startTime = startTime;
        this.endTime = endTime;
        // The spoken description is the title, then the speed value, then the density value, each
        // taken at startTime. A missing value reads as a dash.
        final StringBuilder append = new StringBuilder().append(this.getResources().getString(this.useFirstSeries ? R.string.widget_graph_kp : R.string.widget_graph_scale_speed)).append(", ").append(this.getResources().getString(R.string.phone_speed)).append(": ");
        final Double value = this.valueAt(true);
        final StringBuilder append2 = append.append((value == null) ? "—" : this.numberFormat.format(value)).append(", ").append(this.getResources().getString(R.string.tablet_density)).append(": ");
        final Double value2 = this.valueAt(false);
        final StringBuilder append3 = append2;
        if (value2 != null) {
            format = this.numberFormat.format(value2);
        }
        this.setContentDescription(append3.append(format).toString());
        // Requests a redraw so onDraw compares the new series against its cache.
        this.invalidate();
    }

    // Value at startTime, interpolated linearly between neighbouring samples that are close enough.
    public final Double valueAt(final boolean b) {
        if (this.series == null) {
            return null;
        }
        // True reads speeds with a one-hour gap limit, and false reads densities with a three-hour
        // limit. These limits match the ones buildPath uses.
        final List<TimedCoordinate> list = b ? this.series.speeds : this.series.densities;
        final long time = this.startTime;
        final long maxGap = b ? 3_600_000L : 10_800_000L;
        final long limit = this.endTime;
        // A speed is never reported once startTime has passed endTime.
        if (list.size() < 2 || (b && time > limit)) {
            return null;
        }
        int i = 0;
        int high = list.size() - 1;
        // Binary search for the first sample at or after startTime. If every sample is earlier, it
        // lands on the last one.
        while (i < high) {
            final int mid = (i + high) / 2;
            if (list.get(mid).timestamp < time) {
                i = mid + 1;
            } else {
                high = mid;
            }
        }
        final TimedCoordinate current = list.get(i);
        final long timestamp = current.timestamp;
        final Double longitude = current.longitude;
        final Double latitude = current.latitude;
        final Double value = this.useFirstSeries ? latitude : longitude;
        // An exact timestamp match returns that sample's value, which may be null.
        if (timestamp == time) {
            return value;
        }
        // No interpolation is possible before the first sample or after the last one.
        if (i == 0 || timestamp < time) {
            return null;
        }
        final TimedCoordinate previous = list.get(i - 1);
        final Double previousValue = this.useFirstSeries ? previous.latitude : previous.longitude;
        if (previousValue == null || value == null || timestamp - previous.timestamp > maxGap) {
            return null;
        }
        // Worked example: previous sample at 0 with value 2 and next at 3,600,000 with value 6. At
        // time 900,000 this gives 2 + 900000 × 4 / 3600000 = 3.
        return previousValue + (time - previous.timestamp) * (value - previousValue) / (timestamp - previous.timestamp);
    }

    public final float xForTime(final long n) {
        // Maps the series span linearly onto the plot width in float arithmetic. With first 0,
        // last 100, left 10 and right 110, time 25 gives x = 35.
        return this.plotLeft + (this.plotRight - this.plotLeft) * (n - this.series.firstTime()) / (this.series.lastTime() - this.series.firstTime());
    }

    public final float yForValue(final double n) {
        // Zero maps to plotBottom and four steps map to plotTop. With yUnit 4, bottom 200 and top
        // 40, the value 8 gives 200 − 160 × 8 / 16 = 120.
        return this.plotBottom - (float) ((this.plotBottom - this.plotTop) * n / (this.yUnit * 4.0));
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without data or when either side is under 20 px.
        if (this.series == null || this.getWidth() < 20 || this.getHeight() < 20) {
            return;
        }
        if (this.renderedSeries != this.series) {
            double maxValue = 0.0;
            boolean found = false;
            final long firstTime = this.series.firstTime();
            final long lastTime = this.series.lastTime();
            // The scale uses the largest value from both lists, counting only samples inside the
            // series span.
            for (final List<TimedCoordinate> list : Arrays.asList(this.series.speeds, this.series.densities)) {
                for (TimedCoordinate point : list) {
                    final Double value = this.useFirstSeries ? point.latitude : point.longitude;
                    if (value != null && point.timestamp >= firstTime && point.timestamp <= lastTime) {
                        found = true;
                        maxValue = Math.max(maxValue, value);
                    }
                }
            }
            if (!found) {
                maxValue = this.useFirstSeries ? 10.0 : 800.0;
            }
            // The top of the axis always reaches the maximum. For the first series, a maximum of 9
            // gives ceil(1.125) × 2 = 4, so the axis tops at 16. For the second, 950 gives
            // ceil(2.375) × 100 = 300, so the axis tops at 1200. When there is no data, defaults
            // of 10 and 800 are used.
            this.yUnit = (this.useFirstSeries ? Math.max(2.0, Math.ceil(maxValue / 8.0) * 2.0) : Math.max(200.0, Math.ceil(maxValue / 400.0) * 100.0));
        }
        // The paint is shared across draws, so the shader, alpha and style left from the last
        // frame are reset first.
        this.paint.setTextSize(10.0f * this.scaledDensity);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setShader(null);
        this.paint.setAlpha(255);
        // The left margin fits the widest label, which is the top value, at 10 sp.
        this.plotLeft = 7.0f * this.density + this.paint.measureText(String.valueOf((int)(this.yUnit * 4.0)));
        this.plotRight = this.getWidth() - 4.0f * this.density;
        this.plotBottom = this.getHeight() - 32.0f * this.scaledDensity;
        this.paint.setColor(-1);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(14.0f * this.scaledDensity);
        final String string = this.getResources().getString(this.useFirstSeries ? R.string.widget_graph_kp : R.string.widget_graph_scale_speed);
        // Looks for the last '(' in the title. A too-wide title is split into two lines before it.
        final int lastIndex = string.lastIndexOf(40);
        final boolean wrapped = lastIndex > 0 && this.paint.measureText(string) > this.getWidth() - 2.0f * this.density;
        // A wrapped title pushes the plot top down from 28 sp to 44 sp.
        this.plotTop = (wrapped ? 44 : 28) * this.scaledDensity;
        // When the plot would be too small, the whole draw is skipped, including the title.
        if (this.plotBottom - this.plotTop < 15.0f * this.density || this.plotRight - this.plotLeft < 12.0f * this.density) {
            return;
        }
        if (wrapped) {
            canvas.drawText(string.substring(0, lastIndex).trim(), this.getWidth() / 2.0f, 16.0f * this.scaledDensity, this.paint);
            canvas.drawText(string.substring(lastIndex), this.getWidth() / 2.0f, 33.0f * this.scaledDensity, this.paint);
        } else {
            canvas.drawText(string, this.getWidth() / 2.0f, 17.0f * this.scaledDensity, this.paint);
        }
        this.paint.setTextSize(10.0f * this.scaledDensity);
        this.paint.setStrokeWidth(0.5f * this.density);
        for (int i = 0; i <= 4; ++i) {
            final float yForValue = this.yForValue(this.yUnit * i);
            this.paint.setColor(Color.argb(42, 255, 255, 255));
            canvas.drawLine(this.plotLeft, yForValue, this.plotRight, yForValue, this.paint);
            this.paint.setColor(Color.rgb(160, 167, 174));
            this.paint.setTextAlign(Paint.Align.RIGHT);
            // The label is right-aligned just left of the plot. Its baseline is shifted so the
            // text centres on the gridline.
            canvas.drawText(String.valueOf((int)(this.yUnit * i)), this.plotLeft - 4.0f * this.density, yForValue - (this.paint.ascent() + this.paint.descent()) / 2.0f, this.paint);
        }
        if (this.renderedSeries != this.series || this.renderedWidth != this.getWidth() || this.renderedHeight != this.getHeight()) {
            this.buildPath(this.primaryPath, this.series.densities, 10_800_000L);
            this.buildPath(this.secondaryPath, this.series.speeds, 3_600_000L);
            // Levels are sorted descending, so the positions computed below rise from 0 at plotTop
            // to 1 at plotBottom, as the gradient needs. With yUnit 4 on the first series, the
            // levels are 16, 15 and 0 at positions 0, 0.0625 and 1. Here 30 is left out because it
            // is not below 16.
            final TreeSet<Double> set = new TreeSet<Double>(Collections.reverseOrder());
            set.add(0.0);
            set.add(this.yUnit * 4.0);
            for (final double threshold : this.useFirstSeries ? new double[]{15.0, 30.0} : new double[]{400.0, 500.0, 600.0, 800.0}) {
                if (threshold > 0.0 && threshold < this.yUnit * 4.0) {
                    set.add(threshold);
                }
            }
            final int[] colors = new int[set.size()];
            final float[] positions = new float[set.size()];
            int index = 0;
            for (final Double level : set) {
                colors[index] = AuroraWidgetHelper.colorForValue(level, this.useFirstSeries);
                positions[index] = (float)(1.0 - level / (this.yUnit * 4.0));
                ++index;
            }
            // The gradient is tied to the current plotTop and plotBottom, so it is rebuilt with
            // the paths whenever the size changes.
            this.gradient = new LinearGradient(0.0f, this.plotTop, 0.0f, this.plotBottom, colors, positions, Shader.TileMode.CLAMP);
            this.renderedSeries = this.series;
            this.renderedWidth = this.getWidth();
            this.renderedHeight = this.getHeight();
        }
        canvas.save();
        canvas.clipRect(this.plotLeft, this.plotTop, this.plotRight, this.plotBottom);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setShader(this.gradient);
        this.paint.setStrokeWidth(1.5f * this.density);
        this.paint.setAlpha(166);
        this.paint.setPathEffect(null);
        canvas.save();
        // The right edge of the clip is clamped into the plot, so speed samples after endTime are
        // hidden.
        canvas.clipRect(this.plotLeft, this.plotTop, Math.max(this.plotLeft, Math.min(this.plotRight, this.xForTime(this.endTime))), this.plotBottom);
        canvas.drawPath(this.secondaryPath, this.paint);
        canvas.restore();
        this.paint.setAlpha(255);
        this.paint.setStrokeWidth(2.0f * this.density);
        this.paint.setPathEffect(this.longDash);
        canvas.drawPath(this.primaryPath, this.paint);
        this.paint.setShader(null);
        this.paint.setStrokeWidth(0.75f * this.density);
        this.paint.setColor(Color.argb(150, 255, 255, 255));
        this.paint.setPathEffect(null);
        // A solid marker at startTime and a short-dashed blue marker at endTime.
        canvas.drawLine(this.xForTime(this.startTime), this.plotTop, this.xForTime(this.startTime), this.plotBottom, this.paint);
        this.paint.setColor(Color.rgb(0, 162, 255));
        this.paint.setPathEffect(this.shortDash);
        canvas.drawLine(this.xForTime(this.endTime), this.plotTop, this.xForTime(this.endTime), this.plotBottom, this.paint);
        this.paint.setPathEffect(null);
        this.paint.setStyle(Paint.Style.FILL);
        // Pass 0 draws the speed dot, fainter and smaller like its line. Pass 1 draws the density
        // dot.
        for (int j = 0; j < 2; ++j) {
            final Double value = this.valueAt(j == 0);
            if (value != null) {
                this.paint.setColor(AuroraWidgetHelper.colorForValue(value, this.useFirstSeries));
                this.paint.setAlpha((j == 0) ? 166 : 255);
                canvas.drawCircle(this.xForTime(this.startTime), this.yForValue(value), ((j == 0) ? 2.5f : 3.0f) * this.density, this.paint);
            }
        }
        // Restores the plot clip so the legend can draw below the plot.
        canvas.restore();
        this.paint.setAlpha(255);
        this.paint.setTextSize(13.0f * this.scaledDensity);
        this.paint.setTextAlign(Paint.Align.CENTER);
        final float centerX = (this.plotLeft + this.plotRight) / 2.0f;
        final float offset = (this.plotRight - this.plotLeft) * 0.25f;
        for (int k = 0; k < 2; ++k) {
            final Double value2 = this.valueAt(k == 0);
            // A missing value falls back to a fixed colour and a dash. The prefixes match the line
            // styles, solid for speed and dotted for density, placed a quarter-width either side
            // of centre.
            this.paint.setColor((value2 == null) ? -7829368 : AuroraWidgetHelper.colorForValue(value2, this.useFirstSeries));
            canvas.drawText(((k == 0) ? "— " : "┄ ") + ((value2 == null) ? "—" : this.numberFormat.format(value2)), ((k == 0) ? (centerX - offset) : (centerX + offset)), this.getHeight() - 8.0f * this.scaledDensity, this.paint);
        }
    }
}
