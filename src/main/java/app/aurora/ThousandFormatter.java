/*
 * Chart value formatter with grouping separators. The no-argument form rounds to whole numbers,
 * while the int form keeps that many decimals; both modes format the same way once the pattern is
 * set.
 */
package app.aurora;

import java.text.DecimalFormat;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public final class ThousandFormatter implements IValueFormatter {
    public final int mode;
    public DecimalFormat formatter;

    public ThousandFormatter() {
        this.mode = 0;
        this.formatter = new DecimalFormat("###,###,###");
    }

    @Override
    public final String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        switch (this.mode) {
            case 0:
                return this.formatter.format((double) value);
            default:
                return this.formatter.format((double) value);
        }
    }

    public ThousandFormatter(int decimals) {
        this.mode = 1;
        setDecimals(decimals);
    }

    public void setDecimals(int decimals) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < decimals; i++) {
            if (i == 0) {
                sb.append(".");
            }
            sb.append("0");
        }
        // E.g. 2 decimals give "###,###,###,##0.00", so 1234.5 shows as "1,234.50" and 0.5 as
        // "0.50"; 0 or fewer decimals add no point.
        this.formatter = new DecimalFormat("###,###,###,##0" + sb.toString());
    }
}
