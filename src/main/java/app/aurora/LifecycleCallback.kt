package app.aurora

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleCallback(
    val owner: Any,
    val mode: Int
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Mode 0 drives banner redraws: resume asks for a frame, and pause, stop or destroy drops
        // the frame callback. Other modes track started only on start and stop. Other events
        // change nothing.
        when (mode) {
            0 -> {
                val view = owner as ReviewBannerView
                if (event === Lifecycle.Event.ON_RESUME) {
                    view.postInvalidateOnAnimation()
                } else if (event === Lifecycle.Event.ON_PAUSE || event === Lifecycle.Event.ON_STOP || event === Lifecycle.Event.ON_DESTROY) {
                    view.frameClock.next = null
                }
            }
            // Cut: the other merged mode (a `started` flag on a CharCounterWatcher, which has none) is
            // constructed nowhere in the app.
            else -> {}
        }
    }
}
