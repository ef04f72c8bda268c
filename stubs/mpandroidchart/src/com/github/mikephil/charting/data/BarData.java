// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.data.BarData: the data sets of a bar chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<IBarDataSet>() : dataSets;
    }

    public List<IBarDataSet> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
    public void setBarWidth(float width) { mBarWidth = width; }
    public float getBarWidth() { return mBarWidth; }

    public void setValueFormatter(IValueFormatter formatter) {
        for (IBarDataSet set : mDataSets) set.setValueFormatter(formatter);
    }

    /** Smallest / largest x (which == 0) or y (which == 1) over all entries; 0 without entries. */
    public float bound(int which, boolean max) {
        boolean any = false;
        float result = 0f;
        for (IBarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float v = which == 0 ? e.getX() : e.getY();
                if (!any || (max ? v > result : v < result)) result = v;
                any = true;
            }
        }
        return result;
    }
}
