/*
 * Holds an unmodifiable snapshot of timestamped points plus speed and density lists, copied so
 * later changes to the inputs do not show. Points must be TimestampedText sorted by ascending
 * timestamp, since indexAt binary-searches them. firstTime and lastTime read the ends, and
 * fractionAt places a time between them.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SampledSeries {
    public final List points;
    public final List speeds;
    public final List densities;
    public final boolean sparse;
    public final long startTime;

    public SampledSeries(ArrayList p, List s, List d, long t) {
        this.points = Collections.unmodifiableList(new ArrayList(p));
        this.speeds = Collections.unmodifiableList(new ArrayList(s));
        this.densities = Collections.unmodifiableList(new ArrayList(d));
        this.startTime = t;
        // Sparse when either speeds or densities has fewer than two entries.
        this.sparse = (s.size() < 2) || (d.size() < 2);
    }

    public final long firstTime() {
        return ((TimestampedText) this.points.get(0)).timestamp;
    }

    public final double fractionAt(long t) {
        // Example: first 1000, last 2000; t 1500 gives 0.5, t 500 is clamped to 0, t 2500 to 1.
        return Math.max(0.0d, Math.min(1.0d, (t - firstTime()) / ((double) (lastTime() - firstTime()))));
    }

    public final long lastTime() {
        return ((TimestampedText) this.points.get(this.points.size() - 1)).timestamp;
    }

    // Index of the point nearest to t; on a tie the earlier one.
    public final int indexAt(long t) {
        int lo = 0;
        int hi = this.points.size() - 1;
        // Finds the first index whose timestamp is at least t, or the last index when every
        // timestamp is smaller.
        while (lo < hi) {
            int m = (lo + hi) / 2;
            if (((TimestampedText) this.points.get(m)).timestamp < t) {
                lo = m + 1;
            } else {
                hi = m;
            }
        }
        // Example with timestamps 0, 10, 20: t 14 gives lo 2, and 4 > 6 is false, so index 1; t 16
        // gives 6 > 4, so index 2.
        return (lo <= 0 || t - ((TimestampedText) this.points.get(lo - 1)).timestamp > ((TimestampedText) this.points.get(lo)).timestamp - t) ? lo : lo - 1;
    }
}
