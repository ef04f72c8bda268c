/*
 * Dialog click handler that saves the RGB components in color as the app background color,
 * switches the background mode to "color", then asks the settings fragment to refresh its label.
 */
package app.aurora;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

public final class ColorChoiceListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int[] color;
    public final SettingsFragment host;

    public ColorChoiceListener(SettingsFragment host, Context context, int[] color) {
        this.host = host;
        this.context = context;
        this.color = color;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsFragment host = this.host;
        int[] color = this.color;
        // The array is read at click time, not when the listener is built; e.g. {255, 128, 0}
        // gives 0xFFFF8000, and the OR keeps the alpha byte opaque.
        int rgb = Color.rgb(color[0], color[1], color[2]);
        AppBackground.prefs(this.context).edit().putInt("app_background_color", rgb | 0xff000000).putString("app_background", "color").apply();
        host.updateBackgroundLabel();
    }
}
