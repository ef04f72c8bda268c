/*
 * Lists two theme attribute ids; index 0 or 1 follows this order.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;

public abstract class ResourceIds {
    public static final int[] themeAttrs = {R.attr.aurora_night_mode, R.attr.aurora_widget_palette};
}
