package app.aurora;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.welvabex.auroraalerts.R;

import java.util.HashMap;

/**
 * Shows the status icon matching AlertSettings.statusColor: red, green, or yellow for any other
 * value.
 */
public abstract class StatusIconBinder {
    /**
     * Static cache keyed by drawable resource id. Each entry keeps the Resources of the context
     * that first decoded it.
     */
    public static final HashMap iconCache = new HashMap();

    public static void applyStatusIcon(ImageView imageView) {
        Context context = imageView.getContext();
        int color = AlertSettings.load(context).statusColor;
        int iconResId = color == Color.RED ? R.drawable.aurora_status_icon_red
                : color == Color.GREEN ? R.drawable.aurora_status_icon_green
                : R.drawable.aurora_status_icon_yellow;
        HashMap hashMap = iconCache;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) hashMap.get(iconResId);
        // inSampleSize 8 decodes at 1/8 of the width and height, which is 1/64 of the pixels.
        if (bitmapDrawable == null) {
            // Decode a downsampled copy once and reuse it
            android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), iconResId, new BitmapFactory.Options() {{ inSampleSize = 8; }}));
            hashMap.put(iconResId, d);
            bitmapDrawable = (BitmapDrawable) d;
        }
        // Clear tint and filters left by earlier bindings so the colored bitmap shows unaltered.
        imageView.clearColorFilter();
        imageView.setImageTintList(null);
        ImageViewCompat.setImageTintList(imageView, null);
        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmapDrawable.getBitmap()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dp8 = AppUtils.dpToPx(context, 8);
        imageView.setPadding(dp8, dp8, dp8, dp8);
        imageView.setContentDescription(context.getString(color == Color.RED ? R.string.status_alerts_off
                : color == Color.GREEN ? R.string.status_alerts_on
                : R.string.status_alerts_partial));
    }
}
