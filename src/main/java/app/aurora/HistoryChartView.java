/*
 * Draws a percentage-over-time chart on a dark background for a list of data points. The time span
 * runs from the given start to the end time that ParsedList.nextDayAt3am derives for the default
 * time zone. onDraw reserves a left gutter for the 0–100% labels and a bottom band for HH:mm
 * labels, then draws a gridline every 20%, the time ticks, and the points. Neighbouring points are
 * joined only when they are at most an hour apart. timeToX and valueToY map timestamps and
 * percentages into the plotting rectangle.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

public final class HistoryChartView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Entries are cast to DataPoint and read in list order, so onDraw only ever joins entries that
     * sit next to each other in the list.
     */
    public final ArrayList points;
    public final long endTime;
    public final float density;
    public final float scaledDensity;
    public final long startTime;

    public HistoryChartView(Context context, ArrayList points, long startTime) {
        super(context);
        this.points = points;
        this.startTime = startTime;
        // timeToX divides by the span from startTime to this end time, with a floor of 1 ms.
        this.endTime = ParsedList.nextDayAt3am(startTime, TimeZone.getDefault());
        this.density = getResources().getDisplayMetrics().density;
        this.scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // The format argument is the number of points.
        setContentDescription(getResources().getString(2131951692, Integer.valueOf(points.size())));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(18, 30, 49));
        Paint paint = this.paint;
        float scaledDensity = this.scaledDensity;
        paint.setTextSize(11.0f * scaledDensity);
        paint.setTypeface(Typeface.create("sans-serif", 0));
        float textWidth = paint.measureText("100%");
        float density = this.density;
        // The left edge is the width of the widest label, "100%", plus a 10dp gap. For example,
        // with density 2 and a 40px label, the chart starts at 60px.
        float chartStart = textWidth + (10.0f * density);
        // Despite the name, this is the bottom margin, a 30sp band that holds the time labels.
        float chartEnd = scaledDensity * 30.0f;
        float chartPaddingTop = scaledDensity * 12.0f;
        // A 10dp right margin is subtracted. For example, a 400px view with chartStart 60 at
        // density 2 gives 400 - 60 - 20 = 320px.
        float chartWidth = (getWidth() - chartStart) - (10.0f * density);
        float chartHeight = (getHeight() - chartPaddingTop) - chartEnd;
        // Nothing beyond the background is drawn when the view is too small for a positive plot
        // area.
        if (chartWidth <= 0.0f) return;
        if (chartHeight <= 0.0f) return;
        
        for (int i = 0; i <= 100; i += 20) {
            // 0% maps to the bottom and 100% to the top. With a top padding of 24 and a height of
            // 200, the 20% line lands at 24 + 0.8 * 200 = 184.
            float y = chartPaddingTop + ((1.0f - ((float) i / 100.0f)) * chartHeight);
            paint.setColor(Color.argb(65, 164, 179, 199));
            paint.setStrokeWidth(density);
            canvas.drawLine(chartStart, y, chartStart + chartWidth, y, paint);
            paint.setColor(-3355444);
            paint.setTextAlign(Paint.Align.RIGHT);
            String label = i + "%";
            float ascent = paint.ascent();
            // Subtracting half of ascent plus descent centres the label vertically on its
            // gridline.
            canvas.drawText(label, chartStart - (6.0f * density), y - ((paint.descent() + ascent) / 2.0f), paint);
        }
        
        paint.setTextAlign(Paint.Align.CENTER);
        DateFormat formatter = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        // There is roughly one interval per 65sp of width, clamped to between 1 and 4. A width of
        // 320px at scaledDensity 2 gives (int) 2.46 = 2 intervals, which adds one middle tick.
        int n = Math.max(1, Math.min(4, (int) (chartWidth / (65.0f * scaledDensity))));
        // A sorted set drops duplicate ticks and yields them in time order.
        TreeSet<Long> ticks = new TreeSet<>();
        ticks.add(startTime);
        ticks.add(endTime);
        for (int i = 1; i < n; i++) {
            Calendar cal = Calendar.getInstance();
            // Each intermediate tick starts at i/n of the span and is then truncated to the whole
            // hour through Calendar.MINUTE, SECOND and MILLISECOND.
            cal.setTimeInMillis(startTime + ((endTime - startTime) * i / n));
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            // Truncation can move a tick back to or before the start. Such a tick is dropped so
            // that it does not overlap the start label.
            if (cal.getTimeInMillis() > startTime) {
                ticks.add(cal.getTimeInMillis());
            }
        }
        for (Long tick : ticks) {
            long time = tick.longValue();
            String label = formatter.format(new Date(time));
            float textWidth2 = paint.measureText(label) / 2.0f;
            // The label centre is clamped so that the whole label stays within the plot's
            // horizontal extent, which matters for the start and end ticks.
            float x = Math.max(chartStart + textWidth2, Math.min((chartStart + chartWidth) - textWidth2, timeToX(time, chartStart, chartWidth)));
            paint.setColor(-3355444);
            // The baseline sits 20sp below the plot, inside the 30sp bottom band.
            canvas.drawText(label, x, chartPaddingTop + chartHeight + (20.0f * scaledDensity), paint);
        }
        
        paint.setColor(-16711681);
        paint.setStrokeWidth(density * 2.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < points.size(); i++) {
            DataPoint point = (DataPoint) points.get(i);
            if (i > 0) {
                long timeDiff = point.timestamp - ((DataPoint) points.get(i - 1)).timestamp;
                // A gap of more than 3,600,000 ms (one hour) leaves a break in the line. Each
                // point still gets its dot below.
                if (timeDiff <= 3600000) {
                    DataPoint prev = (DataPoint) points.get(i - 1);
                    float startX = timeToX(prev.timestamp, chartStart, chartWidth);
                    float startY = valueToY(prev.value, chartPaddingTop, chartHeight);
                    float endX = timeToX(point.timestamp, chartStart, chartWidth);
                    float endY = valueToY(point.value, chartPaddingTop, chartHeight);
                    canvas.drawLine(startX, startY, endX, endY, paint);
                }
            }
            canvas.drawCircle(timeToX(point.timestamp, chartStart, chartWidth), valueToY(point.value, chartPaddingTop, chartHeight), 3.0f * density, paint);
        }
    }

    public static float valueToY(double value, float chartPaddingTop, float chartHeight) {
        // Values are not clamped, so anything outside 0–100 is drawn above or below the plot area.
        return chartPaddingTop + ((1.0f - ((float) value / 100.0f)) * chartHeight);
    }

    public final float timeToX(long millis, float chartStart, float chartWidth) {
        // The millisecond offset is taken as a fraction of the span. A point halfway between start
        // and end lands at chartStart + chartWidth / 2.
        return chartStart + (chartWidth * ((float) ((double) (millis - startTime) / (double) Math.max(1L, endTime - startTime))));
    }
}
