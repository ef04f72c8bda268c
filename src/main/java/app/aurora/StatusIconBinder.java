/*
 * Sets an ImageView to the status icon for AlertSettings.statusColor: red for alerts off, green
 * for on, and yellow for any other value. Bitmaps are decoded at one-eighth size on first use and
 * kept in a static map, so later calls for the same color reuse them.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.welvabex.auroraalerts.R;

import java.util.HashMap;

public abstract class StatusIconBinder {
    /**
     * Static cache of decoded bitmaps keyed by drawable resource id. Each view gets its own
     * drawable over the shared bitmap.
     */
    public static final HashMap iconCache = new HashMap();

    public static void applyStatusIcon(ImageView imageView) {
        Context context = imageView.getContext();
        int color = AlertSettings.load(context).statusColor;
        int iconResId = color == Color.RED ? R.drawable.aurora_status_icon_red
                : color == Color.GREEN ? R.drawable.aurora_status_icon_green
                : R.drawable.aurora_status_icon_yellow;
        HashMap hashMap = iconCache;
        Bitmap icon = (Bitmap) hashMap.get(iconResId);
        if (icon == null) {
            // Decode a downsampled copy once and reuse it
            icon = BitmapFactory.decodeResource(context.getResources(), iconResId, new BitmapFactory.Options() {{ inSampleSize = 8; }});
            hashMap.put(iconResId, icon);
        }
        // Clears color filters and both platform and compat tints, so the colored bitmap shows as
        // drawn.
        imageView.clearColorFilter();
        imageView.setImageTintList(null);
        ImageViewCompat.setImageTintList(imageView, null);
        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), icon));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Equal 8 dp padding on each side insets the icon within the view.
        int dp8 = AppUtils.dpToPx(context, 8);
        imageView.setPadding(dp8, dp8, dp8, dp8);
        // The content description follows the same three-way choice as the icon.
        imageView.setContentDescription(context.getString(color == Color.RED ? R.string.status_alerts_off
                : color == Color.GREEN ? R.string.status_alerts_on
                : R.string.status_alerts_partial));
    }
}
