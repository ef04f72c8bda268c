/*
 * One Runnable type serves two banner actions, chosen by kind. Kind 0 asks the banner to redraw on
 * the next animation frame. Any other value opens the screen built by PaywallTracking.intentFor,
 * passing the banner's screenName and the source tag enlil_banner.
 */
package app.aurora;

import android.content.Context;

public final class BannerRunnable implements Runnable {
    public final int kind;
    public final ReviewBannerView owner;

    public BannerRunnable(ReviewBannerView reviewBannerView, int i) {
        this.kind = i;
        this.owner = reviewBannerView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.postInvalidateOnAnimation();
                return;
            default:
                ReviewBannerView reviewBannerView = this.owner;
                String str = reviewBannerView.screenName;
                Context context = reviewBannerView.host;
                context.startActivity(PaywallTracking.intentFor(context, str, "enlil_banner"));
                return;
        }
    }
}
