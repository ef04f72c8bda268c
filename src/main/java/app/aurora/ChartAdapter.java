package app.aurora;

import android.view.View;

import java.util.TimeZone;

/**
 * One class serves several callback roles; index, source and tz mean different things in each.
 */
public final class ChartAdapter implements V0.b_2, FailureListener, X1.g_2, n1.b_2 {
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
    public String a(float axisValue) {
        int srcIdx = Math.round(axisValue);
        int offset = index;
        // The axis runs in reverse: with index 5, axis value 0 maps to item 4; out-of-range values
        // give "".
        int mirroredIdx = offset - 1 - srcIdx;
        if (mirroredIdx >= 0 && mirroredIdx < offset) {
            return ((TimeRange) ((ImmutableListHolder) source).items.get(mirroredIdx)).format((TimeZone) tz);
        }
        return "";
    }

    @Override
    public void onResultReceived(int code, String error) {
        KpForecastFragment f = (KpForecastFragment) source;
        // Results are dropped unless the fragment is attached, shows the same view and still
        // awaits this request id.
        if (f.isAdded() && f.getView() == (View) tz && index == f.requestId) {
            f.onResultReceived(code, error);
        }
    }

    @Override
    public Object execute() {
        int pos = index + 1;
        ((l1.f_2) source).d.a((f1.i_2) tz, pos, false);
        return null;
    }

    @Override
    public void onFailure(Exception e) {
        BillingManager v = (BillingManager) source;
        v.mainHandler.removeCallbacks((StatusUpdate) tz);
        int syncRev = v.syncAttempts;
        // Only the latest sync attempt clears loading, so a late failure from an earlier attempt
        // leaves state alone.
        if (index == syncRev) {
            v.loading = false;
            v.notifyStateChanged();
        }
    }
}
