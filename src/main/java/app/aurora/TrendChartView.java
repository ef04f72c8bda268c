/*
 * Draws one space-weather series as a line chart over a fixed window ending at latestTime: two
 * hours for type 1 (Kp) and one hour for type 2 (speed) and type 3 (Bz). The constructor fixes the
 * value range, formatters and accessibility text once. onDraw sizes the plot from the measured
 * label widths, then draws gridlines with value labels and half-hour time labels. Last it draws
 * the series, splitting segments where they cross color thresholds so each piece gets its own
 * color or gradient from SpaceWeatherSeries.colorFor.
 */
package app.aurora;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class TrendChartView extends View {
    public final int chartType;
    /**
     * Holds DataPoint objects. Segments join consecutive entries, so the list is expected in time
     * order.
     */
    public final ArrayList points;
    public final double minValue;
    public final double maxValue;
    public final long startTime;
    public final long endTime;
    public final float density;
    public final float scaledDensity;
    public final NumberFormat numberFormat;
    public final SimpleDateFormat timeFormat;
    public final Paint textPaint;
    public final Typeface typeface;
    public final Date tempDate;

    /**
     * Value range rules: an empty list gives 0–2 for Kp or 0–1 otherwise, and Kp runs from 0 to
     * max+2. Other types are padded by 10% of the spread on each side. If all values are equal,
     * the padding is 10% of the value, but at least 10 for speed or 1 otherwise. Example: speeds
     * all 450 give a padding of 45 and a range of 405–495.
     */
    public TrendChartView(Context context, int type, ArrayList values, long latestTime) {
        super(context);
        textPaint = new Paint(1);
        tempDate = new Date();
        typeface = Typeface.create("sans-serif", 0);
        chartType = type;
        points = values;
        Pattern pattern = SpaceWeatherSeries.TIMESTAMP_PATTERN;
        startTime = latestTime - (type == 1 ? 7200000L : 3600000L);
        endTime = latestTime;
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            DataPoint point = (DataPoint) iterator.next();
            minimum = Math.min(minimum, point.value);
            maximum = Math.max(maximum, point.value);
        }
        double[] range;
        if (values.isEmpty()) {
            range = type == 1 ? new double[]{0.0d, 2.0d} : new double[]{0.0d, 1.0d};
        } else if (type == 1) {
            range = new double[]{0.0d, maximum + 2.0d};
        } else {
            double padding = maximum == minimum ? Math.max(Math.abs(maximum) * 0.1d, type == 2 ? 10.0d : 1.0d) : (maximum - minimum) * 0.1d;
            range = new double[]{minimum - padding, maximum + padding};
        }
        minValue = range[0];
        maxValue = range[1];
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Turning grouping off keeps labels like 1000 free of separators. Kp labels are whole
        // numbers, and other types show one decimal place.
        numberFormat = NumberFormat.getNumberInstance(getResources().getConfiguration().locale);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(type == 1 ? 0 : 1);
        timeFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        timeFormat.setTimeZone(TimeZone.getDefault());
        Resources resources = getResources();
        String label;
        if (type == 1) {
            label = "KP";
        } else if (type == 2) {
            label = "SPEED";
        } else {
            // Only types 1 to 3 are accepted; any other type throws a NullPointerException here.
            if (type != 3) {
                throw null;
            }
            label = "BZ";
        }
        setContentDescription(resources.getString(2131952314, label, Integer.valueOf(values.size())));
    }

    /**
     * Linear map: startTime lands on plotLeft and endTime on the right edge. Earlier or later
     * times land outside the plot and are clipped later.
     */
    public final float timeToX(long time, float plotLeft, float plotWidth) {
        Pattern pattern = SpaceWeatherSeries.TIMESTAMP_PATTERN;
        double fraction = (double) (time - startTime) / (double) (endTime - startTime);
        return plotLeft + (((float) fraction) * plotWidth);
    }

    /**
     * Flipped because canvas y grows downward. Example: range 0–9, value 3, top 12 and height 90
     * give fraction 1/3 and y = 102 - 30 = 72.
     */
    public final float valueToY(double value, float plotTop, float plotHeight) {
        double fraction = (value - minValue) / (maxValue - minValue);
        return (plotTop + plotHeight) - (((float) fraction) * plotHeight);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int gridLineCount;
        double maxKpLevel;
        double[] kpLevels;
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(18, 30, 49));
        textPaint.setTextSize(scaledDensity * 11.0f);
        textPaint.setTypeface(typeface);

        float paddingStripe = 12.0f * density;
        float paddingX = 8.0f * density;

        // The left margin fits the widest gridline label: every integer up to floor(max) for Kp,
        // or the five evenly spaced values otherwise.
        float labelWidth = 0.0f;
        if (chartType == 1) {
            int level = 0;
            maxKpLevel = Math.floor(maxValue);
            while (level <= maxKpLevel) {
                labelWidth = Math.max(labelWidth, textPaint.measureText(numberFormat.format(level)));
                level++;
            }
        } else {
            int level = 0;
            while (level <= 4) {
                double labelValue = minValue + (((maxValue - minValue) * level) / 4.0d);
                labelWidth = Math.max(labelWidth, textPaint.measureText(numberFormat.format(labelValue)));
                level++;
            }
        }
        float totalLeftPad = labelWidth + paddingStripe;
        float rightPad = paddingX;
        float timeLabelAreaHeight = 30.0f * scaledDensity;
        float plotLeft = totalLeftPad;
        float plotWidth = (getWidth() - totalLeftPad) - rightPad;
        float plotTop = paddingStripe;
        float plotHeight = getHeight() - paddingStripe - timeLabelAreaHeight;
        // A view that has not been laid out, or is too small, draws nothing beyond the fill color.
        if (plotWidth <= 0.0f || plotHeight <= 0.0f) {
            return;
        }

        if (chartType == 1) {
            gridLineCount = (int) Math.floor(maxValue);
        } else {
            gridLineCount = 4;
        }
        textPaint.setStrokeWidth(density);
        textPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i <= gridLineCount; i++) {
            double value = chartType == 1 ? i : minValue + (((maxValue - minValue) * i) / 4.0d);
            float y = valueToY(value, plotTop, plotHeight);
            textPaint.setColor(Color.argb(70, 164, 179, 199));
            canvas.drawLine(plotLeft, y, plotLeft + plotWidth, y, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.rgb(157, 169, 187));
            String label = numberFormat.format(value);
            float ascent = textPaint.ascent();
            float descent = textPaint.descent();
            // Shifting by half of ascent plus descent centers the text vertically on the gridline,
            // right-aligned 6dp left of the plot.
            canvas.drawText(label, plotLeft - (6.0f * density), y - ((ascent + descent) / 2.0f), textPaint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        DateFormat fmt = timeFormat;
        TimeZone timeZone = fmt.getTimeZone();
        Pattern pattern = SpaceWeatherSeries.TIMESTAMP_PATTERN;
        long interval = 1800000L;

        long start = startTime;
        // The offset is added before rounding and subtracted after it, so ticks land on local :00
        // and :30 even in half-hour zones. Example: a start of 10:07 local gives a first tick at
        // 10:30 local. The offset is taken at startTime only.
        long offset = timeZone.getOffset(start);

        // First half-hour boundary in local time at or after the start of the range
        long ceil = interval * (long) Math.ceil((double) (start + offset) / (double) interval) - offset;

        // Draws time labels until a tick passes endTime. The else branch then draws the series and
        // always returns.
        while (true) {
            long tick = ceil;
            if (tick <= endTime) {
                tempDate.setTime(tick);

                String label = fmt.format(tempDate);
                float labelX = timeToX(tick, plotLeft, plotWidth);
                float ltorLabelWidth = textPaint.measureText(label) / 2.0f;

                // Clamps each label so it stays within the plot's width. Example: a tick at
                // plotLeft shifts right by half its label width.
                labelX = Math.max(plotLeft + ltorLabelWidth, Math.min((plotLeft + plotWidth) - ltorLabelWidth, labelX));
                canvas.drawText(label, labelX, plotTop + plotHeight + (19.0f * scaledDensity), textPaint);

                ceil = tick + 1800000L;
            } else {
                int save = canvas.save();

                // Clipping keeps line parts outside the time or value range out of the label
                // margins. restoreToCount undoes the clip.
                canvas.clipRect(plotLeft, plotTop, plotLeft + plotWidth, plotTop + plotHeight);
                textPaint.setStrokeWidth(2.0f * density);
                textPaint.setStrokeCap(Paint.Cap.ROUND);
                int index = 1;
                while (index < points.size()) {
                    DataPoint previous = (DataPoint) points.get(index - 1);
                    DataPoint current = (DataPoint) points.get(index);
                    if (chartType == 1) {
                        // Thresholds per type: Kp 4 and 5, speed 400 to 700 in steps of 100, and
                        // none for other types, so those segments stay whole.
                        kpLevels = new double[]{4.0d, 5.0d};
                    } else if (chartType == 2) {
                        kpLevels = new double[]{400.0d, 500.0d, 600.0d, 700.0d};
                    } else {
                        kpLevels = new double[0];
                    }

                    // Split points along the segment where it crosses a colour threshold
                    TreeSet fractions = new TreeSet();

                    fractions.add(0.0d);
                    fractions.add(1.0d);
                    double previousValue = previous.value;
                    double difference = current.value - previousValue;
                    // Equal values are skipped to avoid dividing by zero. Example: going from 3 to
                    // 6 crosses 4 at 1/3 and 5 at 2/3, so the segment is drawn in three pieces.
                    // The TreeSet keeps fractions sorted and unique.
                    if (previousValue != current.value) {
                        for (double level : kpLevels) {
                            double fraction = (level - previousValue) / (current.value - previousValue);
                            if (fraction > 0.0d && fraction < 1.0d) {
                                fractions.add(fraction);
                            }
                        }
                    }
                    float startX = timeToX(previous.timestamp, plotLeft, plotWidth);
                    float endX = timeToX(current.timestamp, plotLeft, plotWidth);
                    float startY = valueToY(previousValue, plotTop, plotHeight);
                    float endY = valueToY(current.value, plotTop, plotHeight);
                    Double previousFraction = null;
                    for (Double fraction : (TreeSet<Double>) fractions) {
                        double endFraction = fraction;
                        if (previousFraction != null) {
                            double startFraction = previousFraction;
                            float segmentStartX = (float) (startX + ((endX - startX) * startFraction));
                            float segmentStartY = (float) (startY + ((endY - startY) * startFraction));
                            float segmentEndX = (float) (startX + ((endX - startX) * endFraction));
                            float segmentEndY = (float) (startY + ((endY - startY) * endFraction));
                            double segmentStartValue = previousValue + (difference * startFraction);
                            double segmentEndValue = previousValue + (difference * endFraction);
                            int startColor = SpaceWeatherSeries.colorFor(chartType, segmentStartValue);
                            int endColor = SpaceWeatherSeries.colorFor(chartType, segmentEndValue);
                            // Kp pieces use one color taken at the midpoint, giving hard steps at
                            // thresholds. Other types blend from the start color to the end color.
                            if (chartType == 1) {
                                int color = SpaceWeatherSeries.colorFor(chartType, previousValue + (difference * ((startFraction + endFraction) / 2.0d)));
                                endColor = color;
                                startColor = color;
                            }
                            if (startColor == endColor) {
                                textPaint.setShader(null);
                                textPaint.setColor(startColor);
                            } else {
                                textPaint.setShader(new LinearGradient(segmentStartX, segmentStartY, segmentEndX, segmentEndY, startColor, endColor, Shader.TileMode.CLAMP));
                            }
                            canvas.drawLine(segmentStartX, segmentStartY, segmentEndX, segmentEndY, textPaint);
                        }
                        previousFraction = fraction;
                    }
                    // Clears the shader so the next segment, or the single-point dot, is not drawn
                    // with a stale gradient.
                    textPaint.setShader(null);
                    index = index + 1;
                }
                // A single point has no segments, so it is drawn as a 3dp dot.
                if (points.size() == 1) {
                    DataPoint dataPoint = (DataPoint) points.get(0);
                    textPaint.setColor(SpaceWeatherSeries.colorFor(chartType, dataPoint.value));
                    canvas.drawCircle(timeToX(dataPoint.timestamp, plotLeft, plotWidth), valueToY(dataPoint.value, plotTop, plotHeight), density * 3.0f, textPaint);
                }
                textPaint.setShader(null);
                canvas.restoreToCount(save);
                // Drawn after the clip is restored, centered in the plot area.
                if (points.isEmpty()) {
                    textPaint.setTextSize(scaledDensity * 13.0f);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setColor(-3355444);
                    canvas.drawText(getResources().getString(2131952323), plotLeft + (plotWidth / 2.0f), plotTop + (plotHeight / 2.0f), textPaint);
                }
                return;
            }
        }
    }
}
