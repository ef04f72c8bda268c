/*
 * Serves three unrelated callbacks, with source and tz holding different types for each role: axis
 * labels from TimeRange items, KpForecastFragment results and BillingManager failures. Each method
 * casts the fields to its own role's types, so an instance works only in the role it was built
 * for.
 */
package app.aurora;

import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.TimeZone;

public final class ChartAdapter implements IAxisValueFormatter, FailureListener, OnFailureListener {
    public final int index;
    public final Object source, tz;

    public ChartAdapter(int count, ImmutableListHolder ranges, TimeZone tz) {
        this.index = count;
        this.source = ranges;
        this.tz = tz;
    }

    public ChartAdapter(int i, Object s, Object tz) {
        this.source = s;
        this.tz = tz;
        this.index = i;
    }

    @Override
    public String getFormattedValue(float axisValue, AxisBase axis) {
        int srcIdx = Math.round(axisValue);
        int offset = index;
        // Positions run backwards: with index 5, axis value 0.2 rounds to 0 and maps to item 4,
        // and values outside 0..4 give "".
        int mirroredIdx = offset - 1 - srcIdx;
        if (mirroredIdx >= 0 && mirroredIdx < offset) {
            return ((TimeRange) ((ImmutableListHolder) source).items.get(mirroredIdx)).format((TimeZone) tz);
        }
        return "";
    }

    @Override
    public void onResult(int code, String error) {
        KpForecastFragment f = (KpForecastFragment) source;
        // Stale results are dropped unless the fragment is attached, shows the view held in tz and
        // has a requestId equal to index.
        if (f.isAdded() && f.getView() == (View) tz && index == f.requestId) {
            f.onResult(code, error);
        }
    }

    @Override
    public void onFailure(Exception e) {
        BillingManager v = (BillingManager) source;
        v.mainHandler.removeCallbacks((Runnable) tz);
        int syncRev = v.syncAttempts;
        // The Runnable is removed either way, but loading is reset only when no newer sync has
        // started.
        if (index == syncRev) {
            v.loading = false;
            v.notifyStateChanged();
        }
    }
}
