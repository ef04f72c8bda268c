/*
 * Sends animator events to one of several unrelated targets, chosen by the integer cas fixed at
 * construction. Each callback switches on cas and casts target to the type that kind expects, so a
 * mismatched pair throws ClassCastException only when the event fires. Kinds 3 and 5 also handle
 * cancel, and kinds 3 and 8 also handle start. Other events fall back to the adapter's empty
 * defaults.
 */
package app.dispatch

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

import androidx.appcompat.widget.ActionBarOverlayLayout

import app.anim.AnimationCallback
import app.animated.AnimatedContainer
import app.drawable.TintedDrawable
import app.graphics.DrawableTint
import app.motion.MotionRunner
import app.rating.BillingVerifier
import app.tint.TintLayer

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import com.google.android.material.transformation.ExpandableTransformationBehavior

/**
 * AnimatorListener for several target classes via a `cas` tag.
 */
class DispatchAnimatorListener(
    val target: Any,
    val cas: Int
) : AnimatorListenerAdapter() {

    /**
     * The view argument is not stored; this form always builds a kind-3 listener, so the callback
     * gets start, end and cancel.
     */
    constructor(callback: AnimationCallback, view: View) : this(callback, 3)

    override fun onAnimationEnd(animation: Animator) {
        when (cas) {
            // 0 — DropdownIconDelegate
            0 -> {
                val controller = target as DropdownIconDelegate
                controller.refreshIconState()
                // The icon state is refreshed before the fade-in starts, so the fade shows the
                // updated icon.
                controller.fadeInAnim.start()
            }
            // 1 — com.google.android.material.transformation.ExpandableTransformationBehavior
            1 -> { (target as ExpandableTransformationBehavior).b = null; Unit }
            // 2 — AnimatedContainer
            2 -> {
                val container = target as AnimatedContainer
                // End also fires after a cancel, so completion runs only when the container's own
                // flag says it was not cancelled.
                if (!container.animationCancelled) container.onAnimationComplete()
            }
            // 3 — AnimationCallback
            3 -> (target as AnimationCallback).onEnd()
            // 4 — com.google.android.material.behavior.HideBottomViewOnScrollBehavior
            4 -> { (target as HideBottomViewOnScrollBehavior<*>).h = null; Unit }
            // 5 — androidx.appcompat.widget.ActionBarOverlayLayout
            5 -> {
                val layout = target as ActionBarOverlayLayout
                layout.J = null
                layout.w = false
            }
            // 6 — BillingVerifier: forget the finished animator
            6 -> {
                val verifier = target as BillingVerifier
                // Clears the field only while it still holds the animator that just ended, so a
                // newer animator stored in the meantime is kept.
                if ((verifier.animator as ValueAnimator?) == animation) verifier.animator = null
                Unit
            }
            // 7 — MotionRunner
            7 -> { (target as MotionRunner).finish(); animation.removeListener(this) }
            else -> { // 8 — restore each layer's tint list
                // Every cas outside 0 to 7 lands here, not only 8. The layers are copied so the
                // loop walks a fixed snapshot. Each non-null tint list is set on the whole drawer,
                // so with several layers the last non-null list wins.
                val drawer = target as TintedDrawable
                val thumbs = ArrayList(drawer.layers)
                val n = thumbs.size
                for (i in 0 until n) {
                    val cs = (thumbs[i] as TintLayer).style.tintList
                    if (cs != null)
                        DrawableTint.setTintList(drawer, cs)
                }
            }
        }
    }

    /**
     * Android calls onAnimationEnd right after this on cancel. Kind 3 therefore sees onCancel
     * followed by onEnd, and kind 5 clears the same two fields twice.
     */
    override fun onAnimationCancel(animation: Animator) {
        when (cas) {
            // 3 — cancel callback
            3 -> (target as AnimationCallback).onCancel()
            // 5 — cancel twin of the end-kind 5
            5 -> {
                val layout = target as ActionBarOverlayLayout
                layout.J = null
                layout.w = false
            }
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationStart(animation: Animator) = when (cas) {
        // 3 — start callback
        3 -> (target as AnimationCallback).onStart()
        // 8 — tint each layer with its color for the current state
        8 -> {
            val drawer = target as TintedDrawable
            val thumbs = ArrayList(drawer.layers)
            val n = thumbs.size
            for (i in 0 until n) {
                val style = (thumbs[i] as TintLayer).style
                val cs = style.tintList
                if (cs != null)
                    // getColorForState falls back to the list's default color when the layer's
                    // drawable state matches no entry.
                    DrawableTint.setTint(drawer, cs.getColorForState(style.drawableState, cs.defaultColor))
            }
        }
        else -> super.onAnimationStart(animation)
    }
}
