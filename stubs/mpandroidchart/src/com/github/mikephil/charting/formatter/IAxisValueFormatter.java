// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.formatter.IAxisValueFormatter.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
