/*
 * Displays a bitmap scaled to fit the view and lets the user pinch to zoom and drag to pan. It
 * crossfades when the bitmap is replaced. Pan offsets are clamped so the scaled image cannot be
 * dragged past its edges. setImage starts a fade animator whose updates go to a FadeListener, and
 * onDraw paints the old bitmap beneath the new one at imageAlpha.
 */
package app.aurora;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.fragment.app.FragmentActivity;

import app.dispatch.FadeListener;

public final class ZoomView extends View {
    public ValueAnimator animator;
    public Bitmap image;
    public float imageAlpha = 1F;
    public float zoom = 1f;
    public float offsetX;
    public float offsetY;
    public float lastTouchX;
    public float lastTouchY;
    public final ScaleGestureDetector scaleDetector;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF imageRect = new RectF();
    public Bitmap previousImage;

    public ZoomView(FragmentActivity activity) {
        super(activity);
        setFocusable(true);
        scaleDetector = new ScaleGestureDetector(activity, new MapScaleListener(this, 1));
    }

    /**
     * Stops any running fade and drops the old bitmap. Alpha goes back to 1 so the next draw shows
     * only the current image.
     */
    public final void cancelTransition() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        previousImage = null;
        imageAlpha = 1F;
    }

    /**
     * Each limit is half of how far the scaled image exceeds the view. Example: a 1000x500 image
     * in a 500x500 view gives fitScale 0.5; at zoom 2, width 1000 gives limitX 250, while height
     * 500 gives limitY 0, so vertical panning is blocked.
     */
    public final void clampOffset() {
        if (image == null) return;
        float scale = fitScale();
        float limitX = Math.max(0f, (image.getWidth() * scale * zoom - getWidth()) / 2f);
        float limitY = Math.max(0f, (image.getHeight() * scale * zoom - getHeight()) / 2f);
        offsetX = Math.max(-limitX, Math.min(limitX, offsetX));
        offsetY = Math.max(-limitY, Math.min(limitY, offsetY));
    }

    /**
     * Largest uniform scale at which the whole image fits. With no image it returns 1; before
     * layout, the zero view size makes it 0.
     */
    public final float fitScale() {
        if (image == null) return 1f;
        return Math.min(this.getWidth() / (float) image.getWidth(), (float) getHeight() / (float) image.getHeight());
    }

    /**
     * The same bitmap with duration 0 cancels any fade and redraws, while a positive duration
     * leaves a running fade alone. A new bitmap fades in from alpha 0 only when duration is
     * positive and an old image existed; otherwise it replaces the old one at once.
     */
    public final void setImage(long duration, Bitmap newImage) {
        if (image == newImage) {
            if (duration == 0) {
                cancelTransition();
                invalidate();
            }
            return;
        }
        cancelTransition();
        previousImage = duration > 0 ? image : null;
        image = newImage;
        imageAlpha = previousImage == null ? 1F : 0F;
        // Offsets are clamped again for the new bitmap's size; zoom is kept.
        clampOffset();
        if (previousImage != null) {
            animator = ValueAnimator.ofFloat(0F, 1F)
                    .setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new FadeListener(this, 2));
            animator.start();
        }
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelling on detach stops the animator from updating an off-screen view and releases
        // the old bitmap.
        cancelTransition();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // The origin moves to the view centre plus the pan offset, and the image rect is centred
        // on it, so scaling happens about the image centre.
        canvas.translate(getWidth() / 2F + offsetX, getHeight() / 2F + offsetY);
        canvas.scale(fitScale() * zoom, fitScale() * zoom);
        RectF rect = imageRect;
        rect.set(-image.getWidth() / 2F, -image.getHeight() / 2F, image.getWidth() / 2F, image.getHeight() / 2F);
        // The old bitmap is drawn opaque underneath only while fading; the shared paint's alpha is
        // reset to 255 afterwards.
        if (previousImage != null && imageAlpha < 1F) {
            paint.setAlpha(255);
            canvas.drawBitmap(previousImage, null, rect, paint);
        }
        paint.setAlpha(Math.round(imageAlpha * 255f));
        canvas.drawBitmap(image, null, rect, paint);
        canvas.restore();
        paint.setAlpha(255);
    }

    @Override
    public final void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
        // fitScale depends on the view size, so the pan limits change with it.
        clampOffset();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Without an image, touches are not consumed and go to the parent.
        if (image == null) return false;
        ScaleGestureDetector scaleDetector = this.scaleDetector;
        scaleDetector.onTouchEvent(event);
        // The parent is kept from intercepting while zoomed in or during multi-touch, so a
        // scrolling parent does not take pans or pinches; this is released on up or cancel.
        boolean wantIntercept = zoom > 1.001f || event.getPointerCount() > 1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(wantIntercept);
        // Consuming ACTION_DOWN is needed to receive the rest of the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            return true;
        }
        // Panning happens only when zoomed in and no pinch is active. The last position updates on
        // every event, so each move adds only the distance since the previous event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1F) {
            offsetX += event.getX() - lastTouchX;
            offsetY += event.getY() - lastTouchY;
            clampOffset();
            invalidate();
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        // Every finished touch, including the end of a pan, calls performClick.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            super.performClick();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
