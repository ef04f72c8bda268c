/*
 * Draws one of three decorations, depending on which constructor built it. mode picks the branch
 * in draw, setAlpha and setColorFilter. content holds a different type per mode: a source Rect
 * into the shared pro icon bitmap, a pre-scaled Bitmap, or the LongForecastLockedView used for dp
 * conversion. draw casts content to match the mode. All three modes report translucent opacity.
 */
package app.aurora;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.welvabex.auroraalerts.GetProButton;
import com.welvabex.auroraalerts.HourlyHp60Panel;
import com.welvabex.auroraalerts.LongForecastLockedView;
import com.welvabex.auroraalerts.R;

public final class GradientDrawableRing extends Drawable {

    /**
     * Only the constructors set this. draw treats any value other than 0 and 1 as the circle mode.
     */
    public final int mode;
    public final Paint paint;
    public final Object content;

    /** Draws a cropped region of the pro button bitmap (mode 0). */
    public GradientDrawableRing()
    {
        this.mode = 0;
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // This crops an 800 by 224 pixel region from GetProButton.proIcon. draw reads that static
        // bitmap on each call rather than holding it here.
        this.content = new Rect(80, 80, 880, 304);
    }

    /** Draws a scaled bitmap with a dark overlay (mode 1). */
    public GradientDrawableRing(HourlyHp60Panel owner) {

        this.mode = 1;
        // Flag value 3 combines ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG.
        this.paint = new Paint(3);

        Resources resources = owner.getResources();
        Bitmap icon3x = BitmapFactory.decodeResource(resources, R.drawable.hp_star);
        this.content = Bitmap.createScaledBitmap(icon3x, 42, 16, true);
        // The full-size decode is freed once the 42 by 16 copy exists, so only the small bitmap is
        // kept.
        icon3x.recycle();
    }

    /** Mode 2: draws a gradient-filled circle with an outline. */
    public GradientDrawableRing(LongForecastLockedView view) {
        this.mode = 2;
        this.content = view;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        Object content = this.content;
        switch (mode) {
            case 0: {
                Rect bounds = getBounds();
                Rect source = (Rect) content;
                float width = bounds.width();
                // Fits the crop inside the bounds while keeping its aspect ratio: it first matches
                // the width, then shrinks to the height if the result is too tall. With bounds of
                // 400 by 200, height becomes 400 * 224 / 800 = 112, which fits. The target is then
                // 400 by 112, centred vertically.
                float height = width * source.height() / source.width();
                if (height > bounds.height()) {
                    height = bounds.height();
                    width = height * source.width() / source.height();
                }
                float left = bounds.centerX() - width / 2f;
                float top = bounds.centerY() - height / 2f;
                RectF target = new RectF(left, top, left + width, top + height);
                canvas.drawBitmap(GetProButton.proIcon, source, target, paint);
                return;
            }
            case 1: {
                Rect bounds = getBounds();
                // A null source rect draws the whole bitmap stretched to the bounds, without
                // keeping its aspect ratio.
                canvas.drawBitmap((Bitmap) content, null, bounds, paint);
                // drawColor fills the canvas's whole current clip, not only the bounds, so it
                // tints everything drawn so far.
                canvas.drawColor(Color.argb(0x8C, 0, 0x13, 0x1D));
                return;
            }
            default: {
                Rect bounds = getBounds();
                float centerX = bounds.exactCenterX();
                float centerY = bounds.exactCenterY();
                // Pulling the radius in by 1 dp keeps the 1 dp outline inside the bounds, since
                // the outline straddles the circle's edge.
                float radius = Math.min(bounds.width(), bounds.height()) / 2f
                        - ((LongForecastLockedView) content).dp(1);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setShader(new RadialGradient(centerX, centerY, radius,
                        new int[]{0x802EFFA6, 0x2640C49A},
                        null,
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(centerX, centerY, radius, paint);
                // The shader must be cleared before the stroke, or the outline would be painted
                // with the gradient instead of the solid color.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xCC9EFFD9);
                paint.setStrokeWidth(((LongForecastLockedView) content).dp(1));
                canvas.drawCircle(centerX, centerY, radius, paint);
                return;
            }
        }
    }

    @Override
    public int getOpacity() {
        switch (mode) {
            case 0:
                return PixelFormat.TRANSLUCENT;
            case 1:
                return PixelFormat.TRANSLUCENT;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Mode 2 leaves the paint untouched here, and its draw sets the paint color again on every
        // call.
        switch (mode) {
            case 0:
                paint.setAlpha(alpha);
                invalidateSelf();
                return;
            case 1:
                paint.setAlpha(alpha);
                invalidateSelf();
                return;
            default:
                return;
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // Only the two bitmap modes apply the filter; mode 2 ignores it.
        switch (mode) {
            case 0:
                paint.setColorFilter(filter);
                invalidateSelf();
                return;
            case 1:
                paint.setColorFilter(filter);
                invalidateSelf();
                return;
            default:
                return;
        }
    }
}
