/*
 * Logs a banner_impression analytics event when the review banner becomes at least half visible,
 * checked before each draw. onPreDraw takes the banner's global visible rect and trims it where a
 * particular view overlaps it from below. It then compares the visible height with the full
 * height. A key built from the pending tip's tag, prefix and level is kept in the banner's
 * frameClock, so a tip is reported once per visible stretch. The key is reset when the banner
 * leaves view or when AuroraWidgetHelper.stateVersion changes. onPreDraw returns true on every
 * path, so drawing is never cancelled.
 */
package app.aurora;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ImpressionDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ReviewBannerView host;

    public ImpressionDrawListener(ReviewBannerView appReviewBannerView) {
        this.host = appReviewBannerView;
    }

    @Override
    public final boolean onPreDraw() {
        boolean visible = false;
        ReviewBannerView appReviewBannerView = this.host;
        TagLogger tip = appReviewBannerView.pendingTip;
        boolean isVisibleFraction = false;
        // Visibility is measured only when there is a tip, analytics is set up and enabled, and
        // the banner may be shown; otherwise visible stays false and the stored key is cleared
        // below.
        if (tip != null && AnalyticsManager.instance != null && AnalyticsManager.isEnabled() && appReviewBannerView.canShowBanner()) {
            int height = appReviewBannerView.getHeight();
            if (height > 0) {
                if (appReviewBannerView.getGlobalVisibleRect(appReviewBannerView.visibleRect)) {
                    View findViewById = appReviewBannerView.host.findViewById(2131362359);
                    // Exclude the part of the banner covered by this view
                    if (findViewById != null && findViewById.isShown() && findViewById.getGlobalVisibleRect(appReviewBannerView.scratchRect) && Rect.intersects(appReviewBannerView.visibleRect, appReviewBannerView.scratchRect)) {
                        // Cutting the bottom at the overlapping view's top, for example a banner
                        // spanning 100 to 300 with the view starting at 250 leaves 150 visible
                        // pixels.
                        appReviewBannerView.visibleRect.bottom = Math.min(appReviewBannerView.visibleRect.bottom, appReviewBannerView.scratchRect.top);
                    }
                    int visibleHeight = appReviewBannerView.visibleRect.height();
                    int fullHeight = appReviewBannerView.getHeight();
                    // Counts as seen when at least half of the banner is visible
                    if (fullHeight > 0 && visibleHeight >= 0 && visibleHeight * 2L >= fullHeight) {
                        visible = true;
                    }
                }
            }
        }
        LongBitSet longBitSet = appReviewBannerView.frameClock;
        TagLogger currentTip = appReviewBannerView.pendingTip;
        long stateVersion = AuroraWidgetHelper.stateVersion;
        // A new state version drops the remembered key, so the same tip is logged again after
        // stateVersion changes.
        if (longBitSet.bits != stateVersion) {
            longBitSet.next = null;
            longBitSet.bits = stateVersion;
        }
        if (visible) {
            if (currentTip != null) {
                isVisibleFraction = true;
            }
        }
        if (!isVisibleFraction) {
            // Clearing the key while not visible makes the next appearance count as a new
            // impression.
            longBitSet.next = null;
            return true;
        } else {
            String key = currentTip.tag + ":" + currentTip.prefix + ":" + currentTip.level;
            // Logs only when the key differs from the last one logged, so repeated pre-draw passes
            // while visible add no events.
            if (!key.equals((String) longBitSet.next)) {
                longBitSet.next = key;
                String screenName = appReviewBannerView.screenName;
                AnalyticsManager.trackBannerEvent(appReviewBannerView.pendingTip.getAnalyticsParams(), "banner_impression", screenName);
                return true;
            }
            return true;
        }
    }
}
