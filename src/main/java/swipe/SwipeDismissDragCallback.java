/*
 * View-drag callback for a SwipeDismissBehavior. It reads several of the behavior's fields and
 * calls it back. Capturing a view records the pointer and the view's starting left edge.
 * Horizontal positions are then clamped to one view width on the side or sides chosen by
 * behavior.e, and vertical movement is pinned. Alpha fades as the distance moves between the width
 * fractions behavior.f and behavior.g. On release, velocity or distance decides whether to
 * dismiss, and the target left edge is handed to behavior.a.o. Drag state changes pause or resume
 * a callback through LocationDeps whenever behavior.b is set.
 */
package swipe;

import drag.LocationFlagsAccessor;

import android.view.View;
import android.view.ViewParent;

import androidx.lifecycle.Q_2;

import com.google.android.material.behavior.SwipeDismissBehavior;

import barmanager.LocationDeps;

import transientbar.DismissCallback;
import transientbar.TransientBar;

public final class SwipeDismissDragCallback extends LocationFlagsAccessor {
    public int startLeft;
    public final SwipeDismissBehavior behavior;
    public int activePointerId;

    public SwipeDismissDragCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
        // -1 means no pointer is held, so any pointer may capture.
        activePointerId = -1;
    }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        // Capture is allowed only when no pointer is held or the same pointer asks again;
        // behavior.s then makes the final decision.
        return activePointerId == -1 || activePointerId == pointerId ? behavior.s(child) : false;
    }

    @Override
    public final int getViewHorizontalDragRange(View child) {
        return child.getWidth();
    }

    @Override
    public final void onViewCaptured(View capturedChild, int activePointerId) {
        this.activePointerId = activePointerId;
        startLeft = capturedChild.getLeft();
        ViewParent parent = capturedChild.getParent();
        if (parent != null) {
            // behavior.d is true only for the duration of the requestDisallowInterceptTouchEvent
            // call.
            behavior.d = true;
            parent.requestDisallowInterceptTouchEvent(true);
            behavior.d = false;
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
        DismissCallback onDismissListener = behavior.b;
        if (onDismissListener != null) {
            TransientBar bar = onDismissListener.bar;
            // State 0 resumes the bar's callback, states 1 and 2 pause it, and any other state
            // does nothing.
            if (state == 0) {
                LocationDeps.getInstance().resume(bar.managerCallback);
            } else if (state == 1 || state == 2) {
                LocationDeps.getInstance().pause(bar.managerCallback);
            }
        }
    }

    @Override
    public final void onViewPositionChanged(View child, int left, int top) {
        // For example, with width 400, f 0.1 and g 0.6, alpha stays 1 up to 40px, reaches 0 from
        // 240px, and a distance of 140 gives 1 - 100/200 = 0.5.
        float startAlphaSwipeDistance = ((float) child.getWidth()) * behavior.f;
        float endAlphaSwipeDistance = ((float) child.getWidth()) * behavior.g;
        float distance = (float) Math.abs(left - startLeft);
        if (distance <= startAlphaSwipeDistance) {
            child.setAlpha(1.0F);
        } else if (distance >= endAlphaSwipeDistance) {
            child.setAlpha(0.0F);
        } else {
            child.setAlpha(Math.min(Math.max(0.0F, 1.0F - ((distance - startAlphaSwipeDistance) / (endAlphaSwipeDistance - startAlphaSwipeDistance))), 1.0F));
        }
    }

    @Override
    public final int clampViewPositionHorizontal(View child, int left) {
        boolean isRtl = child.getLayoutDirection() == 1;
        int min;
        int max;
        // When e is 0, a left-to-right view moves only rightward by up to one width and a
        // right-to-left view mirrors that; e 1 is the reverse, and any other value allows either
        // side.
        if (behavior.e == 0) {
            if (isRtl) {
                min = startLeft - child.getWidth();
                max = startLeft;
            } else {
                min = startLeft;
                max = min + child.getWidth();
            }
        } else if (behavior.e == 1) {
            if (isRtl) {
                min = startLeft;
                max = min + child.getWidth();
            } else {
                min = startLeft - child.getWidth();
                max = startLeft;
            }
        } else {
            min = startLeft - child.getWidth();
            max = startLeft + child.getWidth();
        }
        return Math.min(Math.max(min, left), max);
    }

    @Override
    public final int clampViewPositionVertical(View child, int top) {
        // Returning the current top keeps the view from moving vertically.
        return child.getTop();
    }

    @Override
    public final void onViewReleased(View child, float xvel, float yvel) {
        int targetLeft;
        // Cleared on release so the next capture accepts any pointer.
        activePointerId = -1;
        int childWidth = child.getWidth();
        boolean dismiss;
        // With a nonzero velocity, only direction matters. When e is 2, any fling dismisses; when
        // e is 0 or 1, the sign must match the allowed side for the layout direction; when e is
        // anything else, a fling never dismisses.
        if (xvel != 0.0F) {
            boolean isRtl = child.getLayoutDirection() == 1;
            if (behavior.e == 2) {
                dismiss = true;
            } else if (behavior.e == 0) {
                if (isRtl) {
                    dismiss = xvel < 0.0F;
                } else {
                    dismiss = xvel > 0.0F;
                }
            } else if (behavior.e != 1) {
                dismiss = false;
            } else if (isRtl) {
                dismiss = xvel > 0.0F;
            } else {
                dismiss = xvel < 0.0F;
            }
        } else {
            // With no velocity, dismissal needs a move of at least half the width. For example,
            // width 301 gives round(150.5) = 151px.
            int distance = child.getLeft() - startLeft;
            int thresh = Math.round(((float) child.getWidth()) * 0.5F);
            if (Math.abs(distance) >= thresh) {
                dismiss = true;
            } else {
                dismiss = false;
            }
        }
        if (dismiss) {
            // The view leaves to the left if the fling was leftward or it already sits left of its
            // start; otherwise it leaves to the right.
            if (xvel < 0.0F || child.getLeft() < startLeft) {
                targetLeft = startLeft - childWidth;
            } else {
                targetLeft = startLeft + childWidth;
            }
        } else {
            targetLeft = startLeft;
        }
        // If behavior.a.o returns true, a Q_2 carrying the dismiss flag is posted for the next
        // animation frame; otherwise a dismissal is reported straight to behavior.b.
        if (behavior.a.o(targetLeft, child.getTop())) {
            child.postOnAnimation(new Q_2(behavior, child, dismiss));
            return;
        }
        if (dismiss && behavior.b != null) {
            behavior.b.onDismiss(child);
        }
    }
}
