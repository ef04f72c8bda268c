/*
 * Runs one of many unrelated deferred actions, picked by the integer kind given at construction.
 * run() casts target to the type its kind expects, so a wrong pairing throws ClassCastException; a
 * kind with no branch, including 0, 1 and 3, throws IllegalArgumentException. Branches cover cache
 * upkeep, a config fetch with a fallback, a stalled-task restart prompt, splash-to-main navigation
 * and small UI refreshes. A return inside a branch ends run() at once.
 */
package app.dispatch

import android.content.Intent
import android.os.Process

import androidx.activity.ComponentActivity

import androidx.appcompat.app.AlertDialog


import app.aurora.AppBackground
import app.aurora.AppConfigFetcher
import app.aurora.AuroraFragment
import app.aurora.AuroraWidgetHelper
import app.aurora.CancellableRequest
import app.aurora.ChartControlsView
import app.aurora.DialogClickListener2
import app.aurora.DialogDismissListener
import app.aurora.ForecastChartsFragment
import app.aurora.ForecastTrendDialog
import app.aurora.FrameCache
import app.aurora.HourlyForecastController
import app.aurora.HttpClient
import app.aurora.InfoFragment
import app.aurora.JpgHashFilenameFilter
import app.aurora.OvalCache
import app.aurora.ScheduleUtils
import app.aurora.SortComparator
import app.aurora.TaskWatchdog
import app.aurora.WorkScheduler

import com.welvabex.auroraalerts.AuroraAlerts
import com.welvabex.auroraalerts.AuroraOvalMapActivity
import com.welvabex.auroraalerts.MainActivity
import com.welvabex.auroraalerts.R
import com.welvabex.auroraalerts.SplashActivity
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * One Runnable class that dispatches on a `kind` tag.
 * kind = 0..28 — meaning is documented inline at each kind.
 */
class DispatchRunnable(val target: Any, val kind: Int) : Runnable {

    override fun run() { when (kind) {
        // 2 — com.google.android.material.textfield.TextInputLayout
        2 -> {
            val g = target as TextInputLayout
            g.requestLayout()
        }
        // 4 — AuroraAlerts
        4 -> {
            val alerts = target as AuroraAlerts
            AppBackground.refreshBackground(alerts)
        }
        // 5 — OvalCache file
        5 -> {
            val file = target as File
            // The flag is read before the try so finally can release it even after an exception or
            // OutOfMemoryError.
            val busy = OvalCache.busy
            try {
                val cache = OvalCache(file)
                val entry = synchronized(OvalCache.LOCK) {
                    cache.loadLatest(false)
                }
                // The loaded bitmap is recycled at once, so this run keeps no bitmap in memory;
                // failures are swallowed.
                entry.bitmap.recycle()
            } catch (ignored: Exception) {
            } catch (ignored: OutOfMemoryError) {
            } finally {
                busy.set(false)
            }
        }
        // 6 — AuroraOvalMapActivity
        6 -> {
            val activity = target as AuroraOvalMapActivity
            if (activity.playing && !activity.destroyed && activity.controlsEnabled) {
                // Example: with 5 frames, index 4 stops playback and index 2 loads frame 3. With
                // no frames the bound is -1, so playback stops.
                if (activity.frameIndex >= activity.frames.size - 1) {
                    activity.stopPlayback()
                } else {
                    activity.loadFrame(activity.frameIndex + 1)
                }
            }
            Unit
        }
        // 7 — ChartControlsView
        7 -> { (target as ChartControlsView).updateLabelPosition(); Unit }
        // 8 — FrameCache: drop files older than two weeks, then trim to 80 MiB
        8 -> {
            val dir = (target as FrameCache).cacheDir
            val files = dir.listFiles(JpgHashFilenameFilter())
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is cleaned.
            if (files == null) { /* nothing */ } else {
                val now = System.currentTimeMillis()
                var totalSize = 0L
                val keep: MutableList<File> = ArrayList()
                for (f in files) {
                    // Expired files are deleted without checking the result and are left out of
                    // the size total.
                    if (now - f.lastModified() > 1209600000L) {
                        f.delete()
                        continue
                    }
                    totalSize += f.length()
                    keep.add(f)
                }
                Collections.sort(keep, SortComparator(0))
                for (f in keep) {
                    // Files are deleted in SortComparator(0) order until the total is at most 80
                    // MiB. The size drops only on a successful delete, so a file that cannot be
                    // removed still counts. Example: 100 MiB kept means about 20 MiB is removed
                    // from the front of the sorted list.
                    if (totalSize <= 83886080L) break
                    val len = f.length()
                    if (f.delete()) totalSize -= len
                }
            }
        }
        // 9 — background-priority Runnable
        9 -> {
            // Lowers the current thread to background priority before the wrapped task runs; the
            // priority stays set afterwards.
            Process.setThreadPriority(10)
            (target as Runnable).run()
            Unit
        }
        // 10 — CancellableRequest
        10 -> { (target as CancellableRequest).cancel(); Unit }
        // 11 — ForecastChartsFragment
        11 -> { (target as ForecastChartsFragment).updateVisibility(); Unit }
        // 12 — HourlyForecastController
        12 -> { (target as HourlyForecastController).refresh(false); Unit }
        // 13 — HttpURLConnection
        13 -> { (target as java.net.HttpURLConnection).disconnect(); Unit }
        // 14 — app config fetch, with a direct download as fallback
        14 -> {
            val pool = target as java.util.concurrent.ExecutorService
            val fetchExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
            try {
                // The fetch runs on its own thread so the wait can be bounded at 5 seconds.
                val future = fetchExecutor.submit(AppConfigFetcher())
                var body: ByteArray
                try {
                    body = future.get(5, TimeUnit.SECONDS) as ByteArray
                } catch (e: Exception) {
                    // Any failure or timeout cancels the fetch with interruption and falls back to
                    // a direct download.
                    future.cancel(true)
                    body = HttpClient.postForm(65536, 5000, "https://config.example/app.json")
                }
                val text = String(body, StandardCharsets.UTF_8)
                AuroraWidgetHelper.applyStatusUpdate(text)
                ScheduleUtils.state = ScheduleUtils.parseBannerType(text)
            } catch (e: Exception) {
                // If the fallback or the parsing throws, the banner state is set to 1.
                ScheduleUtils.state = 1
            } finally {
                fetchExecutor.shutdownNow()
                // Both executors are shut down on every path; the passed pool stops taking new
                // tasks but lets running ones finish.
                pool.shutdown()
            }
        }
        // 15 — AuroraFragment
        15 -> (target as AuroraFragment).refresh(false)
        // 16 — TaskWatchdog
        16 -> {
            val watchdog = target as TaskWatchdog
            // Both guards return without scheduling another check, so a shown dialog or an
            // ineligible watchdog ends the checks from here.
            if (watchdog.dialogShown) return
            if (!watchdog.isEligible()) return

            if (!watchdog.hasStalledTask()) {
                watchdog.scheduleCheck()
                return
            }

            // Set before the dialog is built, so a later run returns at the first guard instead of
            // showing a second prompt.
            watchdog.dialogShown = true
            val builder = AlertDialog.Builder(watchdog.fragment.requireContext(), R.style.AppTheme_Dialog)
            builder.setTitle(R.string.restart_prompt_title)
            builder.setMessage(R.string.restart_overdue)
            builder.setPositiveButton(R.string.restart, DialogClickListener2(watchdog, 2))
            // A null listener means Skip only dismisses, which still reaches the dismiss listener
            // set below.
            builder.setNegativeButton(R.string.skip, null)
            watchdog.progressDialog = builder.create()

            watchdog.progressDialog?.setOnDismissListener(DialogDismissListener(watchdog))
            watchdog.progressDialog?.show()
        }
        // 17 — SplashActivity
        17 -> {
            val activity = target as SplashActivity
            // Skips navigation once the activity is finishing or destroyed, so a run after leaving
            // starts nothing.
            if (activity.isFinishing || activity.isDestroyed) return
            val intent = Intent(activity, MainActivity::class.java)
            // Extras are forwarded so data the splash received reaches MainActivity.
            if (activity.intent.extras != null) intent.putExtras(activity.intent.extras!!)
            activity.startActivity(intent)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            activity.finish()
        }
        // 18 — ForecastTrendDialog
        18 -> (target as ForecastTrendDialog).dismiss()
        // 19 — InfoFragment
        19 -> {
            val fragment = target as InfoFragment
            // Nothing happens when the scroll view is null.
            fragment.scrollView?.scrollTo(0, fragment.scrollPosition)
        }
        // 20 — Future
        20 -> {
            val task = target as java.util.concurrent.Future<*>
            try {
                // Blocks until the task finishes and discards its result. The three failures are
                // only logged, and an interrupt restores the thread's interrupted flag.
                task.get()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                WorkScheduler.logSchedulerUnavailable()
            } catch (e: ExecutionException) {
                WorkScheduler.logSchedulerUnavailable()
            } catch (e: CancellationException) {
                WorkScheduler.logSchedulerUnavailable()
            }
            Unit
        }
        // 21 — androidx.activity.ComponentActivity
        21 -> {
            val activity = target as ComponentActivity
            activity.invalidateOptionsMenu()
            Unit
        }
        else -> throw IllegalArgumentException("kind $kind")
    } }
}
