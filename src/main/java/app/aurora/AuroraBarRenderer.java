/*
 * Draws the category-axis labels of a horizontal bar chart, one row per bar. Three shared sources
 * feed it: data.items gives each row's time range, series gives the readings to average, and
 * timeZone formats the labels. drawLabels runs as one of two passes, told apart by the x anchor.
 * The time-label pass draws the formatted range, and the other pass draws an icon and the range's
 * time-weighted mean from weightedAverage. Rows whose range has already ended are dimmed in both
 * passes.
 */
package app.aurora;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welvabex.auroraalerts.R;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;
import java.util.TimeZone;

/// Axis renderer that draws a time label per visible bar or, in the other pass, an icon with the averaged percentage.
public final class AuroraBarRenderer extends XAxisRendererHorizontalBarChart {
    public final ImmutableListHolder data;
    public final TimeZone timeZone;
    public final ParsedList series;
    public final Drawable icon;
    /**
     * Icon side length, 16 dp in pixels; the percentage text starts labelInset past it.
     */
    public final float iconWidth;
    /**
     * 8 dp in pixels: the gap between icon and percentage, and half of it offsets the "0" label
     * from the content's left edge.
     */
    public final float labelInset;

    public AuroraBarRenderer(HorizontalBarChart chart, ImmutableListHolder data, TimeZone timeZone, ParsedList series) {
        super(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT), chart);
        this.data = data;
        this.timeZone = timeZone;
        this.series = series;
        icon = ContextCompat.getDrawable(chart.getContext(), R.drawable.ic_weather_24px);
        iconWidth = 16f * chart.getResources().getDisplayMetrics().density;
        labelInset = 8f * chart.getResources().getDisplayMetrics().density;
    }
    /// Time-weighted mean of the series over [start, end); each entry lasts until the next one, at most one hour.
    public static Double weightedAverage(ParsedList series, long start, long end) {
        if(series == null) {
            return null;
        }
        // Example with readings at 0 ms (value 10) and 1800000 ms (value 40) over [0, 3600000):
        // each covers 1800000 ms, so (10·1.8M + 40·1.8M) / 3.6M = 25.
        double weighted = 0;
        long total = 0;
        List entries = series.entries;
        for(int i = 0; i < entries.size(); i++) {
            DataPoint reading = (DataPoint) entries.get(i);
            long windowStart = Math.max(start, reading.timestamp);
            // A window ends at the earliest of the range end, the next reading and one hour after
            // this reading. The last reading uses Long.MAX_VALUE as its next, so it covers at most
            // an hour, and gaps longer than an hour add nothing.
            long windowEnd = Math.min(end, Math.min(
                (i + 1 < entries.size()) ? ((DataPoint) entries.get(i + 1)).timestamp : Long.MAX_VALUE,
                reading.timestamp + 3600000L
            ));
            long overlap = windowEnd - windowStart;
            if(overlap > 0) {
                total += overlap;
                weighted += reading.value * overlap;
            }
        }
        // Returns null, not 0, when the list is empty or no reading overlaps the range, so the
        // caller can skip the row.
        return (total == 0) ? null : (weighted / total);
    }
    @Override
    public final void drawLabels(Canvas canvas, float x, MPPointF position) {
        XAxis bars = this.mXAxis;
        // Holds (x, y) pairs for the transformer; only y is filled, because on this chart axis
        // values map to vertical pixel positions, converted in place below.
        float[] points = new float[bars.mEntryCount * 2];
        for(int i = 0; i < bars.mEntryCount; i++) {
            points[(i * 2) + 1] = bars.mEntries[i];
        }
        mTrans.pointValuesToPixel(points);

        for(int i = 0; i < bars.mEntryCount; i++) {
            int bar = Math.round(bars.mEntries[i]);
            // Bars are numbered in reverse: with 5 items, bar 0 shows item 4 and bar 4 shows item
            // 0.
            int entryIndex = (data.items.size() - 1) - bar;
            // Skips entries that are out of range, not within 0.01 of a whole bar, or whose row is
            // off screen.
            if(entryIndex < 0 || entryIndex >= data.items.size()
                || Math.abs(bars.mEntries[i] - bar) > 0.01f
                || !mViewPortHandler.isInBoundsY(points[(i * 2) + 1])) {

                continue;
            }

            TimeRange entry = (TimeRange) data.items.get(entryIndex);
            float centerY = points[(i * 2) + 1];
            // Ranges that have already ended draw at alpha 51 of 255, about 20% opacity.
            int alpha = (entry.endMillis <= System.currentTimeMillis())
                ? 51 : 255;
            mAxisLabelPaint.setAlpha(alpha);
            // An x anchor of 1 (labels right-aligned on the left side) selects the time-label pass,
            // and anything else selects the icon-and-percentage pass.
            if(position.x == 1f) {
                drawLabel(canvas, entry.format(timeZone), x, centerY, position, bars.getLabelRotationAngle());

                if(Integer.valueOf(0).equals(entry.tag)) {
                    // Draws "0" at the left edge of the content area, vertically centered.
                    MPPointF align = MPPointF.getInstance(0f, 0.5f);
                    float fixedX = labelInset / 2f + mViewPortHandler.contentLeft();
                    drawLabel(canvas, "0", fixedX, centerY, align, bars.getLabelRotationAngle());
                    MPPointF.recycleInstance(align);
                }
            } else {
                Double average = weightedAverage(series, entry.startMillis, entry.endMillis);
                if(average == null) {
                    continue;
                }
                // Example at density 2 (icon 32 px, inset 16 px), with x 50 and centerY 100:
                // bounds are (50, 84, 82, 116) and the text starts at 98.
                int left = Math.round(x);
                int top = Math.round(centerY - (iconWidth / 2f));
                int right = Math.round(x + iconWidth);
                int bottom = Math.round(centerY + (iconWidth / 2f));
                icon.setBounds(
                    left, top, right,
                    bottom
                );
                icon.setAlpha(alpha);
                icon.draw(canvas);

                drawLabel(
                    canvas, Math.round(average) + "%",
                    x + iconWidth + labelInset, centerY,
                    position, bars.getLabelRotationAngle()
                );
            }
        }

        // The paint is shared, so its alpha is restored for later drawing.
        mAxisLabelPaint.setAlpha(255);
    }
}
