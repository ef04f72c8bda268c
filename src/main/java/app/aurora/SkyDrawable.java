/*
 * Drawable with two kinds chosen by constructor. Kind 0 paints a night sky from a diagonal
 * gradient, two radial glows and 95 star dots, while kind 1 wraps an ActionBarContainer and draws
 * nothing in this class. The state field holds the Paint for kind 0 and the bar for kind 1, and
 * each kind casts it accordingly.
 */
package app.aurora;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

import java.util.Random;

public final class SkyDrawable extends Drawable {
    public final int kind;
    public final Object state;

    public SkyDrawable() {
        this.kind = 0;
        this.state = new Paint(1);
    }

    public SkyDrawable(ActionBarContainer bar) {
        this.kind = 1;
        this.state = bar;
    }

    @Override
    public void getOutline(Outline outline) {
        // In kind 1 the outline comes from the bar's main background; if that background is
        // missing, the outline is left untouched (SkyDrawableLibraryRoles). The sky uses the default.
        switch (this.kind) {
            default:
                super.getOutline(outline);
                return;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Object state = this.state;
        switch (this.kind) {
            case 0:
                Rect bounds = getBounds();
                float width = bounds.width();
                float height = bounds.height();
                // Empty bounds draw nothing, which also keeps every gradient radius above zero.
                if (!(width <= 0.0F) && !(height <= 0.0F)) {
                    Paint paint = (Paint) state;
                    paint.setColor(-1);
                    // Full paint alpha, so the shaders draw with their own colors' alpha.
                    paint.setAlpha(255);
                    // The base gradient runs from the top-left corner to a point 30% across the
                    // bottom edge, with stops at 0, 55% and 100%.
                    paint.setShader(new LinearGradient(0.0F, 0.0F, width * 0.3F, height,
                            new int[]{-15394009, -16247256, -16180172}, new float[]{0.0F, 0.55F, 1.0F},
                            Shader.TileMode.CLAMP));
                    canvas.drawRect(bounds, paint);
                    // Each glow covers the full bounds on top of the layers before it; this one
                    // centres at 80% across and 37% down with a radius of 90% of the width, and
                    // the next at 18% and 66% with a full-width radius.
                    paint.setShader(new RadialGradient(0.8F * width, height * 0.37F, width * 0.9F, 1543856267, 352395,
                            Shader.TileMode.CLAMP));
                    canvas.drawRect(bounds, paint);
                    paint.setShader(new RadialGradient(0.18F * width, 0.66F * height, width, -1978251394, 1460094,
                            Shader.TileMode.CLAMP));
                    canvas.drawRect(bounds, paint);
                    // The shader is cleared so the stars use plain colors.
                    paint.setShader(null);
                    // Fixed seed keeps the stars in the same places on every draw
                    Random random = new Random(41L);
                    // Star size follows width, e.g. 1080 px gives a scale of about 2.51, so small
                    // stars get a radius of about 1.38 px and every ninth star about 2.76 px;
                    // every third star uses the first color. Positions take x then y from the
                    // random sequence, so changing the count or the order of calls moves all
                    // stars.
                    float starScale = width / 430.0F;
                    for (int i = 0; i < 95; i++) {
                        paint.setColor(i % 3 == 0 ? -1884506421 : 1891423474);
                        canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height,
                                (i % 9 == 0 ? 1.1F : 0.55F) * starScale, paint);
                    }
                }
                return;
            default:
                // Kind 1 (the ActionBarContainer backgrounds) is appcompat's own drawable and
                // needs its internals; that code is kept in SkyDrawableLibraryRoles.
                return;
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        switch (this.kind) {
        }
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        switch (this.kind) {
        }
    }

    @Override
    public final int getOpacity() {
        switch (this.kind) {
            case 0:
                return -1;
            default:
                return 0;
        }
    }
}
