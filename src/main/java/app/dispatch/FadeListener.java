package app.dispatch;

import android.animation.ValueAnimator;

import app.aurora.ZoomView;

/**
 * Animator update listener; kind 2 drives ZoomView's cross-fade: the new image's alpha follows the
 * animated value, and the old image is dropped once the fade is complete.
 */
public final class FadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public FadeListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ZoomView view = (ZoomView) this.target;
        view.imageAlpha = (Float) animation.getAnimatedValue();
        if (view.imageAlpha >= 1F) {
            view.previousImage = null;
            view.animator = null;
        }
        view.invalidate();
    }
}
