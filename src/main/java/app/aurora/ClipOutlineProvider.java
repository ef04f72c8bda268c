/*
 * Supplies a view outline in one of two ways chosen by kind: a rectangle with rounded top corners
 * sized with the paywall screen's dp conversion, or a copy of a chip's own drawable outline.
 */
package app.aurora;

import android.graphics.Outline;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.welvabex.auroraalerts.ProPaywallActivity;
import com.google.android.material.chip.Chip;

public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final int kind;
    public final KeyEvent.Callback target;

    public ClipOutlineProvider(KeyEvent.Callback ribbon, int kind) {
        this.kind = kind;
        target = ribbon;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        switch (kind) {
            case 0: {
                // Kind 0 needs the target to be a ProPaywallActivity; the radius and the bottom
                // overhang are both 28 dp converted by its dpToPx.
                KeyEvent.Callback ribbon = target;
                // Extends the shape past the bottom edge so only the top corners are rounded.
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight() + ((ProPaywallActivity) ribbon).dpToPx(28.0f),
                        ((ProPaywallActivity) ribbon).dpToPx(28.0f)
                );
                return;
            }
            default: {
                // Any other kind needs the target to be a Chip; without a chip drawable, the
                // outline gets no shape and its alpha is set to zero.
                Chip outlineProvider = (Chip) target;
                android.graphics.drawable.Drawable drawable = outlineProvider.getChipDrawable();
                if (drawable != null) {
                    drawable.getOutline(outline);
                } else {
                    outline.setAlpha(0.0f);
                }
            }
        }
    }
}
