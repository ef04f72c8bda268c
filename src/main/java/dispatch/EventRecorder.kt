/*
 * Runs one of many unrelated actions, chosen by an integer task id, against the object held in
 * target, which each branch casts to the type it expects. Several branches post the same instance
 * again through a handler, a view or the animation callback, so one EventRecorder becomes a
 * repeating loop that stops at the first tick whose guard fails. All mutable state lives in the
 * target objects; the recorder keeps only target and taskId, so a mismatched pair fails at the
 * cast with a ClassCastException. The longer branches are moved into private helpers, and
 * queryInvalidatedIds runs inside runInvalidationCheck's read lock and begin/end bracket.
 */
package dispatch

import app.aurora.AnalyticsManager
import aurora.AuroraClient
import app.aurora.AuroraFragment
import app.aurora.BillingStore
import app.aurora.ForecastViewModel
import app.aurora.ReviewStoreRunnable
import app.aurora.SettingsStore
import aurora.WarningViews
import autofinish.InvalidateAutofinishEventQueue
import android.app.NotificationManager
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.welvabex.auroraalerts.MainActivity
import com.welvabex.auroraalerts.OvationLocationWarningView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.internal.FederatedSignInActivity
import com.kyleduo.switchbutton.SwitchButton
import java.io.IOException
import java.util.concurrent.locks.Lock

/**
 * Runnable that performs one of several tasks on [target], selected by [taskId].
 */
class EventRecorder(
    val target: Any,
    val taskId: Int
) : Runnable {

    /**
     * Reads taskId once and runs exactly one branch; any id other than 0 to 28 falls to the final
     * else branch, which expects a SwitchButton.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // The button is reached through p.t on the layout; jumpDrawablesToCurrentState
                // after the click makes its state drawables snap to the new state rather than
                // animate.
                val switchPro = target as TextInputLayout
                val switchButton = switchPro.p.t
                switchButton.performClick()
                switchButton.jumpDrawablesToCurrentState()
            }
            1 -> {
                val billingState = target as BillingStore
                // Any Throwable from the disconnect callback is caught and logged under the
                // BillingClient tag, so it never escapes run on the thread that posted it.
                try {
                    (billingState.secondary as J0.b_2).A.g()
                } catch (e: Throwable) {
                    com.google.android.gms.internal.play_billing.t_2.i("BillingClient", "Exception calling onBillingServiceDisconnected.", e)
                }

            }
            2 -> {
                // Calls t(0) and then s(24, d, k) on the listener's e, and finally hands the same
                // k value to the listener's d, in that order.
                val umpPurchasesAsyncResponseListener = target as J0.t_2
                val umpConsentManager = umpPurchasesAsyncResponseListener.e
                umpConsentManager.t(0)
                val umpPurchasesAsyncZ = J0.A_2.k
                umpConsentManager.s(24, umpPurchasesAsyncResponseListener.d, umpPurchasesAsyncZ)
                umpPurchasesAsyncResponseListener.d(umpPurchasesAsyncZ)
            }
            3 -> {
                val analyticsPlayerStatePlayerStateMachine = target as AnalyticsManager
                // Refreshes only while started and canRefresh both hold, then reposts itself 30000
                // ms later; the first tick where either check fails posts nothing, which ends the
                // loop.
                if (analyticsPlayerStatePlayerStateMachine.started) {
                    if (AnalyticsManager.canRefresh()) {
                        analyticsPlayerStatePlayerStateMachine.refresh()
                        analyticsPlayerStatePlayerStateMachine.handler.postDelayed(this, 30000L)
                    }
                }
            }
            4 -> {
                val forecast = target as ForecastViewModel
                val state = forecast.playerState
                // Same 30-second loop, guarded by state.active; lastRefreshTime is wall-clock
                // time, stamped before scheduleRefresh runs.
                if (state.active) {
                    state.lastRefreshTime = System.currentTimeMillis()
                    forecast.scheduleRefresh()
                    forecast.handler.postDelayed(this, 30000)
                }
            }
            5 -> {
                // Ticks every 500 ms while the client is resumed, summing visible time in
                // session.end and keeping the previous visible tick's timestamp in session.start,
                // or -1 after a hidden tick.
                val auroraClient = target as AuroraClient
                val mainActivity = auroraClient.contextHolder.get() as MainActivity?
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // The !! on mainActivity is evaluated only after sentAnalytics and canShowPrompt
                // have both returned true.
                val visible =
                    auroraClient.sentAnalytics && auroraClient.canShowPrompt(mainActivity) && mainActivity!!.supportFragmentManager.findFragmentById(
                        2131361997
                    ) is AuroraFragment
                val session = auroraClient.session
                if (visible) {
                    // Example: start 1000 and now 1500 adds 500 ms; a 3000 ms gap after a stall
                    // adds only 1000; a negative gap adds 0.
                    val startTime: Long = session.start
                    if (startTime >= 0) {
                        val accumulated = session.end
                        // Count at most one second per tick towards the visible time
                        session.end =
                            minOf(1000L, maxOf(0L, elapsedRealtime - startTime)) + accumulated
                    }
                }
                // Storing -1 after a hidden tick makes the next visible tick add nothing, because
                // the startTime >= 0 check fails.
                session.start = if (visible) elapsedRealtime else -1L
                if (visible) {
                    // After 10000 ms of visible time, with no upload running, no pending launch
                    // and retryCount at most 0, uploading is set before execute so later ticks
                    // cannot start a second ReviewStoreRunnable.
                    if (session.end >= 10000) {
                        if (!auroraClient.uploading) {
                            if (!auroraClient.pendingLaunch) {
                                if (auroraClient.retryCount <= 0) {
                                    auroraClient.uploading = true
                                    val reviewStoreRunnable = ReviewStoreRunnable(auroraClient, 1)
                                    auroraClient.executor.execute(reviewStoreRunnable)
                                }
                            }
                        }
                    }
                }
                // Rescheduling depends only on resumed, so the loop keeps ticking through hidden
                // periods and resumes accumulating when visible again.
                if (auroraClient.resumed) {
                    auroraClient.mainHandler.postDelayed(this, 500L)
                }
            }
            6 -> {
                val ovation = target as OvationLocationWarningView
                // Runs only while the view is attached; removeCallbacks drops any queued copy
                // first, so at most one instance stays pending on the view.
                if (ovation.isAttachedToWindow) {
                    WarningViews.refresh(ovation)
                    ovation.removeCallbacks(this)
                    SettingsStore.getInstance(ovation.context)
                    val sharedPreferencesAsyncDelegate = SettingsStore.prefs()
                    // A missing key reads as 0, making remaining negative and the delay 60000; a
                    // deadline 15000 ms ahead gives 15000, one five minutes ahead is capped at
                    // 60000.
                    val remaining = sharedPreferencesAsyncDelegate.getLong(
                        "gps_age_notice_until",
                        0
                    ) - System.currentTimeMillis()
                    val delay: Long
                    if (remaining > 0) {
                        delay = minOf(60000, remaining)
                    } else {
                        delay = 60000
                    }
                    ovation.postDelayed(this, delay)
                    return
                }
            }
            7 -> {
                // Calls f on the activity, then clears the static q.
                FederatedSignInActivity.p
                (target as FederatedSignInActivity).f()
                FederatedSignInActivity.q = null
            }
            8 -> {
                // An auto-scroll loop driven by postOnAnimation; when z is set, the first tick
                // after starting resets the scroller's timestamps and sets h_2 to 0.5.
                val scrollHelper = target as V.h
                if (scrollHelper.B) {
                    val scroller = scrollHelper.n
                    if (scrollHelper.z) {
                        scrollHelper.z = false
                        val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = currentAnimationTimeMillis
                        scroller.g = -1
                        scroller.f = currentAnimationTimeMillis
                        scroller.h_2 = 0.5f
                    }
                    // The loop ends when a positive g plus i has passed or e() returns false;
                    // clearing B and not reposting stops further ticks.
                    if (scroller.g > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !scrollHelper.e()) {
                        scrollHelper.B = false
                    } else {
                        val view = scrollHelper.p
                        if (scrollHelper.A) {
                            scrollHelper.A = false
                            // Cancel the touch the target view is currently tracking
                            val uptimeMillis = SystemClock.uptimeMillis()
                            // The cancel event is built with coordinates 0,0 and meta state 0, and
                            // recycled right after dispatch so the pooled object is returned.
                            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                            view.onTouchEvent(event)
                            event.recycle()
                        }
                        // f is 0 only if the start timestamps were never set, so no elapsed time
                        // could be computed.
                        if (scroller.f == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val now: Long = AnimationUtils.currentAnimationTimeMillis()
                        val value: Float = scroller.a(now)
                        val elapsed: Long = now - scroller.f
                        scroller.f = now
                        // delta = elapsed * (4v - 4v²) * d, truncated toward zero; with v = 0.5,
                        // elapsed 16 and d 10 the factor is 1.0 and the list scrolls 160, while v
                        // of 0 or 1 gives 0.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d).toInt()
                        scrollHelper.D.scrollListBy(delta)
                        P.X_2.a
                        // Posting on the next animation frame keeps the scroll going until the
                        // stop check above clears B.
                        view.postOnAnimation(this)
                    }
                }
            }
            9 -> {
                val task = target as W1.a_2
                task.d()
            }
            10 -> {
                val dragHelper = target as X.e_2
                dragHelper.n(0)
            }
            11 -> {
                val callback = target as X1.r_2
                // q is read and onCanceled called while holding p's monitor; a null q does
                // nothing.
                synchronized(callback.p) { (callback.q as X1.e_2?)?.onCanceled() }
            }
            12 -> {
                val activity = target as ComponentActivity
                try {
                    // Only an IllegalStateException or NullPointerException with exactly these
                    // messages is swallowed; any other message, or any other exception type, is
                    // rethrown.
                    ComponentActivity.`access$001`(activity)
                } catch (e: IllegalStateException) {
                    if (e.message != "Can not perform this action after onSaveInstanceState") throw e
                } catch (e: NullPointerException) {
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") throw e
                }
            }
            13 -> {
                flushPending()
            }
            14 -> {
                val settlingTracker = target as f2.c_2
                // Clears b; if the drag helper exists and f() reports true, c is called again with
                // the stored target value, otherwise D runs only when L equals 2.
                settlingTracker.b = false
                val bottomSheetBehavior4 = settlingTracker.e as BottomSheetBehavior<*>
                val dragHelper = bottomSheetBehavior4.M
                if (dragHelper != null && dragHelper.f()) {
                    settlingTracker.c(settlingTracker.c)
                } else if (bottomSheetBehavior4.L == 2) {
                    bottomSheetBehavior4.D(settlingTracker.c)
                }
            }
            15 -> {
                val actionBar = target as g.G_2
                val callback = actionBar.b
                // w() before and v() in the finally block bracket the rebuild; the menu is cleared
                // first and cleared again if either callback returns false, leaving it empty.
                val menu = actionBar.s()
                val menuBuilder: l.m_2? =
                    if (menu is l.m_2) menu else null
                menuBuilder?.w()
                try {
                    menu.clear()
                    if (!callback.onCreatePanelMenu(
                            0,
                            menu
                        ) || !callback.onPreparePanel(
                            0,
                            null,
                            menu
                        )
                    ) {
                        menu.clear()
                    }
                } finally {
                    menuBuilder?.v()
                }
            }
            16 -> {
                val drawable = target as i.e_2
                // Calls a(true) and then invalidateSelf so the drawable is redrawn.
                drawable.a(true)
                drawable.invalidateSelf()
            }
            17 -> {
                drainQueue()
            }
            18 -> {
                checkQueueHead()
            }
            19 -> {
                runInvalidationCheck()
            }
            20 -> {
                val state = target as m.m0_2
                state.y = null
                state.drawableStateChanged()
            }
            21 -> {
                val autoCompleteTextView2 = target as SearchView.SearchAutoComplete
                // The soft keyboard is requested only while s is set; clearing it afterwards keeps
                // repeated runs from reopening the keyboard.
                if (autoCompleteTextView2.s) {
                    (autoCompleteTextView2.context.getSystemService("input_method") as InputMethodManager)
                        .showSoftInput(autoCompleteTextView2, 0)
                    autoCompleteTextView2.s = false
                }
            }
            22 -> {
                val toolbar2 = target as Toolbar
                toolbar2.v()
            }
            23 -> {
                val rpc = target as X1.m_2
                val iOException2 = IOException("TIMEOUT")
                // Fails the call with an IOException whose message is TIMEOUT; the warning is
                // logged only when c returns true.
                if (rpc.c(
                        iOException2
                    )
                ) {
                    Log.w("Rpc", "No response")
                }
            }
            24 -> {
                val connection = target as v1.t_2
                val context = connection.p
                // getAndSet(true) lets only the first run that sees the flag unset cancel
                // notification 10436; a SecurityException from the cancel is logged at debug level
                // and dropped.
                if (!t1.i_2.a.getAndSet(true)) {
                    try {
                        val notificationManager = context.getSystemService("notification") as NotificationManager?
                        if (notificationManager != null) {
                            notificationManager.cancel(10436)
                        }
                    } catch (e: SecurityException) {
                        Log.d(
                            "GooglePlayServicesUtil",
                            "Suppressing Security Exception %s in cancelAvailabilityErrorNotifications.",
                            e
                        )
                    }

                }
            }
            25 -> {
                (target as v1.B_2).e()
            }
            26 -> {
                // Disconnects the nested client o with a message built from its class name.
                val client = ((target as h4.b_2).o as v1.B_2).o
                client.c(client.javaClass.name + " disconnecting because it was signed out.")
            }
            27 -> {
                val resultRouter2 = target as v1.N_2
                // Passes a new t1.a_2(4, null, null) to u.b.
                resultRouter2.u.b(t1.a_2(4, null, null))
            }
            28 -> throw NullPointerException()
            else -> {
                val switchButton1 = target as SwitchButton
                switchButton1.isPressed = false
            }
        }
    }

    /**
     * The session argument is ignored; this instance holds the given target with task id 28.
     */
    constructor(session: v1.S_2, target: J0.p) : this(target, 28) {
    }

    /**
     * Holds a new empty ArrayList with task id 18, so run goes to checkQueueHead, which finds the
     * list empty and returns.
     */
    constructor() : this(ArrayList<Any>(), 18) {

    }

    /**
     * Swaps the pending value f for the sentinel k while holding the monitor on a, then calls h
     * outside the lock, so h never runs with that lock held.
     */
    private fun flushPending() {
        val liveData = target as androidx.lifecycle.A_2
        val pending: Any? = synchronized(liveData.a) {
            val value: Any? = liveData.f
            liveData.f = androidx.lifecycle.A_2.k
            value
        }
        liveData.h(pending)
    }

    private fun drainQueue() {
        // The list is the target of the queue's own recorder; an empty list is left alone and a
        // null head is removed without error.
        val recorder = (target as InvalidateAutofinishEventQueue).recorder
        val queue = recorder.target as ArrayList<*>
        synchronized(queue) {
            // Any non-null entry fails the element cast
            if (!queue.isEmpty() && queue.removeAt(0) != null) {
                throw ClassCastException()
            }
        }
    }

    private fun checkQueueHead() {
        // Same check as drainQueue, but reads the head without removing it.
        val queue = target as ArrayList<*>
        synchronized(queue) {
            // Any non-null entry fails the element cast
            if (!queue.isEmpty() && queue[0] != null) {
                throw ClassCastException()
            }
        }
    }

    /**
     * Holds the read lock for the whole check and returns early when a() is false, when the f flag
     * is not set, or when j() reports true.
     */
    private fun runInvalidationCheck() {
        val cloneOnMultiInvalidation = target as j0.m_2
        val readLock: Lock = cloneOnMultiInvalidation.a.h.readLock()
        readLock.lock()
        var invalidatedIds: Set<Int>

        try {
            if (!cloneOnMultiInvalidation.a()) {
                return
            }

            // compareAndSet(true, false) consumes the flag atomically, so among concurrent runs
            // only one acts on each time it is set.
            if (!cloneOnMultiInvalidation.f.compareAndSet(true, false)) {
                return
            }

            if (cloneOnMultiInvalidation.a.h().o().j()) {
                return
            }

            val database = cloneOnMultiInvalidation.a.h().o()
            // b() opens the bracket, q() runs only after the query succeeds, and e() runs in the
            // finally block even if the query throws.
            database.b()

            try {
                invalidatedIds = queryInvalidatedIds()
                database.q()
            } finally {
                database.e()
            }
        } catch (e: IllegalStateException) {
            // A closed database is logged and treated as an empty result, so no observer is
            // notified for this run.
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            invalidatedIds = emptySet()
        } catch (e: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            invalidatedIds = emptySet()
        } finally {
            // Unlocking in finally also covers the three early returns inside the try.
            readLock.unlock()
        }

        // Observers are notified after the read lock is released, under the monitor on j, and each
        // entry's value receives the same id set.
        if (!invalidatedIds.isEmpty()) {
            synchronized(cloneOnMultiInvalidation.j) {
                val iterator = cloneOnMultiInvalidation.j.iterator()
                while (iterator.hasNext()) {
                    ((iterator.next() as Map.Entry<*, *>).value as j0.l_2).a(invalidatedIds)
                }
            }
        }
    }

    /**
     * Collects column 0 of every log row marked invalidated = 1; use closes the cursor even if
     * reading fails.
     */
    fun queryInvalidatedIds(): Set<Int> {
        val tracker = target as j0.m_2
        val invalidatedIds = buildSet {
            tracker.a.m(H2.e_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 5)).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        // Statement h is run only when at least one id was found, so an empty result skips it.
        if (!invalidatedIds.isEmpty()) {
            checkNotNull(tracker.h)
            val statement = tracker.h
            requireNotNull(statement)
            statement.a()
        }
        return invalidatedIds
    }

}
