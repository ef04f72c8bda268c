/*
 * Base for trackers that hold the most recent state of type T. Subclasses supply readState and the
 * start/stop hooks. updateState is where the state changes. It ignores values equal to the current
 * state, stores new ones under lock, and hands a snapshot of the listeners to the executor held by
 * taskExecutor.
 */
package app.constraints

import android.content.Context
import app.rating.ReviewState
import app.listeners.StateListener
import app.executor.TaskExecutor
import app.collections.ListUtils

abstract class TrackerBase<T>(context: Context, val taskExecutor: app.rating.ReviewState) {
    val appContext: Context = context.applicationContext
    var state: T? = null
    /**
     * A LinkedHashSet keeps insertion order and holds each listener once.
     */
    val listeners = LinkedHashSet<StateListener>()
    val lock = Any()

    abstract fun readState(): T?

    abstract fun startTracking()

    abstract fun stopTracking()

    fun updateState(e: T) {
        val listenersList: List<StateListener>
        synchronized(this.lock
        ) {
            // Compared with equals, so an equal new value causes no store and no dispatch.
            if (this.state != null
                    && this.state!!.equals(e)) {
                return
            }
            this.state = e
            // The snapshot taken under the lock keeps later add or remove calls from changing this
            // dispatch.
            listenersList = ListUtils.toList(listeners)
            (taskExecutor.state as TaskExecutor).execute(TaskRunnable(0, listenersList, this))
        }
    }
}
