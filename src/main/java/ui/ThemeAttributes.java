/*
 * Reads one boolean and three integer theme attributes from the context, defaulting to false and
 * 0, together with the screen density. All values are read once at construction into final fields.
 */
package ui;

import android.content.Context;

import theme.ThemeValues;

/**
 * Holds theme-related attribute values read from a Context.
 */
public final class ThemeAttributes {
    /**
     * Rounds to 5.
     */
    public static final int SCALE_FACTOR = (int) Math.round(5.1000000000000005);

    public final boolean flagEnabled;
    public final int attrOne;
    public final int attrTwo;
    public final int attrThree;
    public final float density;

    public ThemeAttributes(Context context) {
        boolean flag = ThemeValues.resolveBoolean(context, 2130969004, false);
        int one = ThemeValues.resolveInt(context, 2130969003, 0);
        int two = ThemeValues.resolveInt(context, 2130969002, 0);
        int three = ThemeValues.resolveInt(context, 2130968877, 0);
        // Density comes from the context's current display metrics, so later configuration changes
        // are not reflected.
        float d = context.getResources().getDisplayMetrics().density;
        this.flagEnabled = flag;
        this.attrOne = one;
        this.attrTwo = two;
        this.attrThree = three;
        this.density = d;
    }
}
