package app.dispatch

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.Trace

import androidx.activity.ComponentActivity

import app.alert.DialogParams
import app.aurora.AppBackground
import app.aurora.AppConfigFetcher
import app.aurora.AuroraFragment
import app.aurora.AuroraWidgetHelper
import app.aurora.CancellableRequest
import app.aurora.ChartControlsView
import app.aurora.DialogClickListener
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
import app.compat.ActivityRecreateHelper
import app.compat.RecreateLifecycleCallbacks
import app.compat.RecreateTask
import app.executor.SerialExecutor
import app.fileio.FontFileMapper
import app.metadata.MetadataReader
import app.rating.EmojiMetadata
import app.tasks.ResultFuture
import app.typeface.TypefaceFactory
import app.ui.DialogBuilder
import app.work.WorkDispatcher

import com.fenlelia.leku.LocationPickerActivity
import com.welvabex.auroraalerts.AuroraAlerts
import com.welvabex.auroraalerts.AuroraOvalMapActivity
import com.welvabex.auroraalerts.MainActivity
import com.welvabex.auroraalerts.R
import com.welvabex.auroraalerts.SplashActivity
import com.google.android.material.carousel.CarouselLayoutManager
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

    /** Loads the emoji font and its metadata, then reports the result to the loader's callback. */
    private fun createMetadata() {
        // With no callback registered there is nobody to report to, so the font is never fetched.
        val loader = target as androidx.emoji2.text.p
        synchronized(loader.q) {
            if (loader.u == null) {
                return
            }
        }
        try {
            val fontInfo = loader.d()
            val resultCode = fontInfo.resultCode
            if (resultCode == 2) {
                // Result code 2 only takes and releases the lock here; it still counts as a
                // failure at the next check, like every nonzero code.
                synchronized(loader.q) {}
            }
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Each beginSection has exactly one endSection on every path: the inner catch closes
            // the inner section before rethrowing, the outer catch closes the outer one.
            val metadata = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.n
                val typeface = TypefaceFactory.impl.createFromFontInfo(context, arrayOf(fontInfo), 0)
                val buffer = FontFileMapper.map(loader.n, fontInfo.uri)
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                val created = try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadata(typeface, MetadataReader.read(buffer))
                } catch (e: Throwable) {
                    Trace.endSection()
                    throw e
                }
                Trace.endSection()
                created
            } catch (e: Throwable) {
                Trace.endSection()
                throw e
            }
            Trace.endSection()
            // The callback is read under the same lock as the early check, and may have been
            // cleared since, hence the null-safe call.
            synchronized(loader.q) {
                loader.u?.onLoaded(metadata)
            }
            // Runs after success here and after failure below.
            loader.b()
        } catch (e: Throwable) {
            synchronized(loader.q) {
                loader.u?.onFailed(e)
            }
            loader.b()
        }
    }

    override fun run() { when (kind) {
        // 0 — IconDelegate
        0 -> {
            val p = target as IconDelegate
            p.animateIcon(true)
        }
        // 1 — DropdownIconDelegate
        1 -> {
            val p = target as DropdownIconDelegate
            val showing = p.autoCompleteTextView.isPopupShowing
            p.setEndIconChecked(showing)
            // The dirty flag follows whether the popup is showing right now.
            p.dropdownPopupDirty = showing
        }
        // 2 — com.google.android.material.textfield.TextInputLayout
        2 -> {
            val g = target as TextInputLayout
            g.q.requestLayout()
        }
        // 3 — Activity recreation, with a relaunch workaround below API 28
        3 -> {
            val activity = target as Activity
            if (!activity.isFinishing) {
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.P) {
                    activity.recreate()
                } else {
                    var handled = false
                    // Only API 26 and 27 go through the reflective relaunch; older versions call
                    // recreate with the lifecycle callbacks installed around it.
                    val needsCustom = (sdk == Build.VERSION_CODES.O ||
                                        sdk == Build.VERSION_CODES.O_MR1)
                    val relaunchMethod = ActivityRecreateHelper.requestRelaunchMethod
                    // A performStop method with either signature is required, and on 26/27 the
                    // relaunch method as well; otherwise plain recreate runs below.
                    if ((!needsCustom || relaunchMethod != null) &&
                        (ActivityRecreateHelper.performStopTwoParams != null ||
                            ActivityRecreateHelper.performStopThreeParams != null)) {
                        try {
                            val token = ActivityRecreateHelper.tokenField.get(activity)
                            val active = ActivityRecreateHelper.mainThreadField.get(activity)
                            if (token != null && active != null) {
                                val app = activity.application
                                val cb = RecreateLifecycleCallbacks(activity)
                                // The callbacks are registered before the relaunch so they see the
                                // old instance's teardown.
                                app.registerActivityLifecycleCallbacks(cb)
                                val handler = ActivityRecreateHelper.mainHandler
                                handler.post(RecreateTask(0, cb, token))
                                try {
                                    if (needsCustom) {
                                        relaunchMethod!!.invoke(active,
                                            token, null, null, 0, false, null, null, false, false)
                                    } else {
                                        activity.recreate()
                                    }
                                } finally {
                                    // Posted in finally, so this second task is queued even when
                                    // the relaunch throws.
                                    handler.post(RecreateTask(app, cb, 1, false))
                                }
                                handled = true
                            }
                        } catch (ignored: Throwable) {}
                    }
                    if (!handled) {
                        activity.recreate()
                    }
                    Unit
                }
            }
        }
        // 4 — AuroraAlerts
        4 -> {
            val alerts = target as AuroraAlerts
            AppBackground.refreshBackground(alerts)
        }
        // 5 — OvalCache file
        5 -> {
            val file = target as File
            val busy = OvalCache.busy
            try {
                val cache = OvalCache(file)
                val entry = synchronized(OvalCache.lock) {
                    cache.readEntry(false)
                }
                // The entry is read under OvalCache.lock and its bitmap recycled at once; only the
                // read itself matters here.
                entry.bitmap.recycle()
            } catch (ignored: Exception) {
            } catch (ignored: OutOfMemoryError) {
            } finally {
                // The busy flag is cleared on every path, including an OutOfMemoryError, so a
                // later run can start.
                busy.set(false)
            }
        }
        // 6 — AuroraOvalMapActivity
        6 -> {
            val activity = target as AuroraOvalMapActivity
            if (activity.playing && !activity.destroyed && activity.controlsEnabled) {
                // Playback stops on the last frame instead of advancing past it.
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
            val dir = (target as FrameCache).directory
            val files = dir.listFiles(JpgHashFilenameFilter())
            // listFiles returns null when the directory is missing or cannot be read; nothing is
            // done then.
            if (files == null) { /* nothing */ } else {
                val now = System.currentTimeMillis()
                var totalSize = 0L
                val keep: MutableList<File> = ArrayList()
                for (f in files) {
                    // 1209600000 ms is 14 × 86,400,000, two weeks. Expired files are not counted
                    // toward the total, even when their delete fails.
                    if (now - f.lastModified() > 1209600000L) {
                        f.delete()
                        continue
                    }
                    totalSize += f.length()
                    keep.add(f)
                }
                // Files are removed in comparator order until at most 83,886,080 bytes (80 ×
                // 1,048,576) remain; a failed delete leaves the total unchanged and moves on.
                Collections.sort(keep, SortComparator(0))
                for (f in keep) {
                    if (totalSize <= 83886080L) break
                    val len = f.length()
                    if (f.delete()) totalSize -= len
                }
            }
        }
        // 9 — background-priority Runnable
        9 -> {
            // Priority 10 is THREAD_PRIORITY_BACKGROUND; it applies to the current thread and is
            // not restored afterwards.
            Process.setThreadPriority(10)
            (target as Runnable).run()
            Unit
        }
        // 10 — CancellableRequest
        10 -> { (target as CancellableRequest).cancel(); Unit }
        // 11 — ForecastChartsFragment
        11 -> { (target as ForecastChartsFragment).updateVisibility(); Unit }
        // 12 — HourlyForecastController
        12 -> { (target as HourlyForecastController).update(false); Unit }
        // 13 — HttpURLConnection
        13 -> { (target as java.net.HttpURLConnection).disconnect(); Unit }
        // 14 — app config fetch, with a direct download as fallback
        14 -> {
            val pool = target as java.util.concurrent.ExecutorService
            val fetchExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
            try {
                val future = fetchExecutor.submit(AppConfigFetcher())
                var body: ByteArray
                try {
                    // The fetch gets at most 5 s; on timeout or any failure it is cancelled with
                    // interrupt and the direct download is used instead.
                    body = future.get(5, TimeUnit.SECONDS) as ByteArray
                } catch (e: Exception) {
                    future.cancel(true)
                    body = HttpClient.download(65536, 5000, "https://config.example/app.json")
                }
                val text = String(body, StandardCharsets.UTF_8)
                AuroraWidgetHelper.applyConfig(text)
                ScheduleUtils.state = ScheduleUtils.parseBannerType(text)
            } catch (e: Exception) {
                ScheduleUtils.state = 1
            } finally {
                fetchExecutor.shutdownNow()
                // The executor that ran this task is shut down once the fetch ends, whether it
                // succeeded or not.
                pool.shutdown()
            }
        }
        // 15 — AuroraFragment
        15 -> (target as AuroraFragment).refresh(false)
        // 16 — TaskWatchdog
        16 -> {
            val watchdog = target as TaskWatchdog
            // dialogShown keeps a second dialog from opening while one is up.
            if (watchdog.dialogShown) return
            if (!watchdog.isEligible()) return

            if (!watchdog.hasStalledTask()) {
                // With no stalled task another check is scheduled and no dialog is shown.
                watchdog.scheduleCheck()
                return
            }

            // Set before the dialog is built, so a run arriving meanwhile returns at the first
            // check.
            watchdog.dialogShown = true
            val builder = DialogBuilder(watchdog.fragment.requireContext(), R.style.AppTheme_Dialog)
            builder.setTitle(R.string.restart_prompt_title)
            val params = builder.params as DialogParams
            params.message = params.context.getText(R.string.restart_overdue)
            builder.setPositiveButton(R.string.restart, DialogClickListener(watchdog, 2))
            builder.setNegativeButton(R.string.skip, null)
            watchdog.progressDialog = builder.create()

            watchdog.progressDialog?.setOnDismissListener(DialogDismissListener(watchdog))
            watchdog.progressDialog?.show()
        }
        // 17 — SplashActivity
        17 -> {
            val activity = target as SplashActivity
            // A delayed post may arrive after the splash has gone; MainActivity is then not
            // started.
            if (activity.isFinishing || activity.isDestroyed) return
            val intent = Intent(activity, MainActivity::class.java)
            if (activity.intent.extras != null) intent.putExtras(activity.intent.extras!!)
            activity.startActivity(intent)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            activity.finish()
        }
        // 18 — ForecastTrendDialog
        18 -> (target as ForecastTrendDialog).load(false, false, false)
        // 19 — InfoFragment
        19 -> {
            val fragment = target as InfoFragment
            fragment.scrollView?.scrollTo(0, fragment.scrollPosition)
        }
        // 20 — ResultFuture
        20 -> {
            val task = target as ResultFuture
            try {
                task.get()
            } catch (e: InterruptedException) {
                // The interrupt status is restored, since catching the exception cleared it.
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
            activity.invalidateMenu()
            Unit
        }
        // 22 — androidx.activity.l_2: run the pending Runnable once
        22 -> {
            val fbr = target as androidx.activity.l_2
            val pending = fbr.o
            if (pending != null) {
                pending.run()
                // Cleared only after a normal run; if run throws, the pending Runnable stays set.
                fbr.o = null
            }
            Unit
        }
        // 23 — androidx.activity.m_2
        23 -> {
            androidx.activity.m_2.a(target as androidx.activity.m_2)
            Unit
        }
        // 24 — androidx.emoji2.text.p
        24 -> { createMetadata(); Unit }
        // 25 — androidx.lifecycle.G_2: dispatch pause and stop when no longer resumed or started
        25 -> {
            val owner = target as androidx.lifecycle.G_2
            val resumed = owner.o
            val registry = owner.s
            // A zero count here dispatches ON_PAUSE and records it; ON_STOP follows only when n is
            // also zero and the pause was recorded.
            if (resumed == 0) {
                owner.p = true
                registry.e(androidx.lifecycle.m_2.ON_PAUSE)
            }
            if (owner.n == 0 && owner.p) {
                registry.e(androidx.lifecycle.m_2.ON_STOP)
                owner.q = true
            }
            Unit
        }
        // 26 — LocationPickerActivity
        26 -> {
            val activity = target as LocationPickerActivity
            LocationPickerActivity.o(activity)
            Unit
        }
        // 27 — com.google.android.material.timepicker.e_2
        27 -> { (target as com.google.android.material.timepicker.e_2).m(); Unit }
        // 28 — com.google.android.material.carousel.CarouselLayoutManager
        28 -> { (target as CarouselLayoutManager).l0(); Unit }
        else -> {
            // Any kind outside 0..28 is treated as a WorkDispatcher and queues DispatchTask kind
            // 26 on its serial executor.
            val dispatcher = target as WorkDispatcher
            val task = DispatchTask(dispatcher, 26)
            (dispatcher.executor as SerialExecutor).execute(task)
        }
    } }
}
