/*
 * Formats chart values as whole numbers with grouping separators, and the charting library calls
 * getFormattedValue for each value it draws.
 */
package com.welvabex.auroraalerts;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter implements IValueFormatter {

    private DecimalFormat mFormat;

    public MyYAxisValueFormatter() {
        // The pattern has no fraction digits, so 1234.6 rounds to 1235 and shows as 1,235 in an
        // English locale.
        mFormat = new DecimalFormat("###,###,###");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        return mFormat.format(value);
    }
}
