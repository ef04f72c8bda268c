// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.interfaces.datasets.IBarDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IBarDataSet {
    int getEntryCount();
    BarEntry getEntryForIndex(int index);
    int getColor();
    int getValueTextColor();
    float getValueTextSize();
    boolean isDrawValuesEnabled();
    void setValueFormatter(IValueFormatter formatter);
    IValueFormatter getValueFormatter();
}
