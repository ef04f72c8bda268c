/*
 * An image view that draws its normal content into an offscreen layer, then multiplies that layer
 * by a vertical alpha gradient so the top and bottom bands fade to transparent. The band height
 * comes from the owning LongForecastLockedView's dp conversion.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.welvabex.auroraalerts.LongForecastLockedView;

import androidx.appcompat.widget.AppCompatImageView;

// Fades the top and bottom edges of the drawn content with a vertical alpha mask.
public final class FadeEdgeView extends AppCompatImageView {

    public final LongForecastLockedView lockedView;
    public final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FadeEdgeView(LongForecastLockedView parent, Context context) {
        super(context);
        lockedView = parent;
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        // Offscreen layer so DST_IN masks only this view's own pixels.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // The band is 64 dp as a fraction of the view height, capped at 0.5 so the two ramps never
        // cross; if dp(64) is 168 px on a 400 px view, ramp is 0.42 and only the middle 16% stays
        // fully opaque. Math.max(1, ...) avoids dividing by zero before layout.
        float ramp = Math.min(0.5f, (float) lockedView.dp(64) / Math.max(1, getHeight()));
        fadePaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                new int[] { Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT },
                new float[] { 0f, ramp, 1f - ramp, 1f }, Shader.TileMode.CLAMP));
        // DST_IN keeps the layer's pixels scaled by the gradient's alpha, so black stops keep
        // content and transparent stops erase it.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, getWidth(), getHeight(), fadePaint);
        // Restoring composites the masked layer back onto the real canvas.
        canvas.restoreToCount(layer);
    }
}
