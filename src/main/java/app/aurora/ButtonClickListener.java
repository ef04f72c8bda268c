/*
 * Forwards a click to the review banner's onTap handler.
 */
package app.aurora;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final ReviewBannerView handler;

    public ButtonClickListener(ReviewBannerView handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        // Both branches call onTap, so the kind value never changes what a click does.
        switch (kind) {
            case 0: {
                handler.onTap();
                return;
            }
            default: {
                handler.onTap();
            }
        }
    }
}
