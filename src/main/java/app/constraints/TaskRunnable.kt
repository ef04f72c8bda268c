/*
 * A single Runnable that carries many small jobs, chosen by the integer kind. target and payload
 * are cast to whatever types that kind expects, so a mismatched pair fails with a
 * ClassCastException when run. Several kinds do slow work and then post a second TaskRunnable to a
 * main-thread handler: kind 5 hands its bitmap to kind 6, and kind 21 hands its result to kind 23.
 * Kinds with no branch, such as 0, do nothing when run.
 */
package app.constraints

import app.config.AppConfig
import app.dispatch.ApiClient
import app.aurora.AnalyticsManager
import app.aurora.AppBackground
import app.aurora.AuroraWidgetHelper
import app.aurora.BackgroundLoader
import app.aurora.BackgroundTask
import app.aurora.BackgroundTasks
import app.aurora.BannerRunnable
import app.aurora.BillingManager
import app.aurora.BitmapPair
import app.aurora.CancellableRequest
import app.aurora.ConfigLoader
import app.aurora.DateRange
import app.aurora.FcmRegistrar
import app.aurora.GeocodeResultHandler
import app.aurora.GpsLocationListener
import app.aurora.GpsLocationTracker
import app.aurora.HttpClient
import app.aurora.ItemData
import app.aurora.LoadStateViewModel
import app.aurora.LocationQuota
import app.aurora.LocationStore
import app.aurora.ImageSource
import app.aurora.PresetDialogFragment
import app.aurora.ReportSubmitter
import app.aurora.RequestManager
import app.aurora.ReceiptRequest
import app.aurora.ResultApplier
import app.aurora.ResultCallback
import app.aurora.SampledSeries
import app.aurora.SettingsFragment
import app.aurora.SettingsFragment2
import app.aurora.SettingsState
import app.aurora.AppPrefs
import app.aurora.SettingsSync
import app.aurora.SlotHolder
import app.aurora.StorageFile
import app.aurora.SyncCallback
import app.net.ReportingHttpClient
import app.rating.ReviewState
import app.aurora.SendStatus
import com.welvabex.auroraalerts.AuroraAlerts
import com.welvabex.auroraalerts.R
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.AtomicFile
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import org.json.JSONObject

class TaskRunnable(val kind: Int, val target: Any?, val payload: Any?) : Runnable {

    /**
     * Always builds kind 25 with the token as target and the context as payload. The settingsStore
     * argument is not used.
     */
    constructor(settingsStore: AppPrefs, target: String, payload: Context) : this(25, target, payload)

    /**
     * Kind 17 builds a fresh ReviewState over the given AtomicFile and stores it on the submitter.
     * When a report store exists, its "requestedAt" is raised to the new store's lastAnsweredAt.
     * This only happens if that value is non-negative and newer. Example: lastAnsweredAt 500
     * against requestedAt 300 writes 500; a missing requestedAt reads as -1, so any non-negative
     * value wins. Any exception, including one from the receipt or retry calls, leaves
     * analyticsStore null.
     */
    private fun saveSnapshot() {
        val submitter = target as ReportSubmitter
        val atomicFile = payload as AtomicFile?
        try {
            submitter.analyticsStore = ReviewState(StorageFile(atomicFile), AppPrefs(6), UUID.randomUUID().toString())
            val u = submitter.reportStore
            if (u != null) {
                val q = submitter.analyticsStore!!.lastAnsweredAt
                // Check and write happen under the store's lock, so a concurrent writer cannot
                // slip in between them.
                synchronized(u) {
                    if (q >= 0 && q > (u.state as JSONObject).optLong("requestedAt", -1)) {
                        // The state is copied through its string form and the copy is saved. The
                        // live object is never mutated in place.
                        val obj = JSONObject((u.state as JSONObject).toString())
                        obj.put("requestedAt", q)
                        u.saveState(obj)
                    }
                }
            }
            submitter.sendAnalyticsReceipts()
            submitter.retryPendingReports()
        } catch (unused: Exception) {
            submitter.analyticsStore = null
        }
    }

    override fun run() {
        var value: Any? = null
        when (kind) {
            3 -> {
                // Sends the chosen preset to the parent fragment manager under "preset-exit", then
                // closes the dialog.
                val fragment = target as PresetDialogFragment
                val preset = payload as String?
                val bundle = Bundle()
                bundle.putString("action", preset)
                fragment.getParentFragmentManager().setFragmentResult("preset-exit", bundle)
                fragment.dismiss()
            }
            4 -> {
                val fragment = target as SettingsFragment2
                val view = payload as View?
                if (fragment.isResumed() && view == fragment.view && !fragment.ready) {
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        // Notification permission is a runtime permission only from API 33. Below
                        // that, nothing is requested.
                        if (ContextCompat.checkSelfPermission(fragment.requireContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // ready is set before launching, so later posts for the same fragment
                            // do not ask again.
                            fragment.ready = true
                            if (fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                                Toast.makeText(fragment.requireContext(), R.string.notifications_permission_rationale, Toast.LENGTH_SHORT).show()
                            }
                            // getInstance is called with the fragment's context before the shared
                            // prefs are read through getPrefs.
                            AppPrefs.getInstance(fragment.requireContext())
                            AppPrefs.getPrefs().edit().putBoolean("notifications_permission_requested", true).apply()
                            fragment.permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
                return
            }
            5 -> {
                // Runs off the main thread. The decoded bitmap becomes the target of a kind-6
                // task.
                val activity = target as AuroraAlerts
                val url = payload as String?
                try {
                    value = AppBackground.decodeBitmap(ImageSource(0, activity, url))
                } catch (unused: IOException) {
                    value = null
                } catch (unused: RuntimeException) {
                    value = null
                } catch (unused: OutOfMemoryError) {
                    value = null
                }
                AppBackground.mainHandler.post(TaskRunnable(6, value, url))
            }
            6 -> {
                val bitmap = target as Bitmap?
                val loadedImageUrl = payload as String?
                AppBackground.backgroundBitmap = bitmap
                AppBackground.backgroundImageUrl = loadedImageUrl
                AppBackground.lastImageUrl = ""
                // Iterates over a copy, so changes to the activity collection during applyTo do
                // not disturb the loop.
                val it = ArrayList(AppBackground.activities).iterator()
                while (it.hasNext()) {
                    AppBackground.applyTo(it.next() as Activity)
                }
            }
            7 -> (target as AnalyticsManager).listeners.remove(payload as BannerRunnable?)
            8 -> {
                val loader = target as ConfigLoader
                var config: AppConfig? = null
                // Any exception or StackOverflowError while fetching, applying or parsing leaves
                // config null. A state is posted either way.
                try {
                    val body = String(HttpClient.postForm(65536, 15000, "https://app-config.example/app.json"), StandardCharsets.UTF_8)
                    AuroraWidgetHelper.applyStatusUpdate(body)
                    config = AppConfig.parse(body)
                } catch (unused: Exception) {
                } catch (unused: StackOverflowError) {
                }
                loader.liveData.postValue(SettingsState(config, false))
                (payload as ExecutorService).shutdown()
            }
            9 -> {
                val gpsLocationListener = target as GpsLocationListener
                val lastLocation = payload as Location?
                GpsLocationTracker.onLocationUpdate(gpsLocationListener.owner, gpsLocationListener, lastLocation, false)
            }
            10 -> (target as ItemData).onLoaded(payload as BitmapPair?)
            11 -> (target as ArrayList<ItemData>).iterator().forEach { it.onLoaded(payload as BitmapPair?) }
            12 -> (target as ResultApplier).applyResult(payload as SampledSeries?, false)
            13 -> {
                val requestManager = target as RequestManager
                val state = payload as ReceiptRequest
                // The model series is submitted first, so it downloads while the frame list below
                // is fetched on this thread.
                val modelFuture = requestManager.executor.submit(BackgroundTask(0, requestManager, state, "https://services.swpc.noaa.gov/json/enlil_time_series.json"))
                var sampledSeries: SampledSeries? = null
                var failed = true
                try {
                    val frameList = AuroraWidgetHelper.parseFrameList(requestManager.fetchUrl(state, "https://services.swpc.noaa.gov/products/animations/enlil.json"))
                    val buildHapiUrl = AuroraWidgetHelper.buildHapiUrl(frameList as ArrayList<app.aurora.TimestampedText>, System.currentTimeMillis())
                    // When no URL can be built from the frames and the current time, no
                    // observation fetch is made and the list stays empty.
                    val satFuture: Future<*>? = if (buildHapiUrl != null) requestManager.executor.submit(BackgroundTask(0, requestManager, state, buildHapiUrl)) else null
                    // Failures of the model or observation download fall back to empty lists. Only
                    // a failure of the frame list path reaches the outer catch and marks the
                    // result as failed.
                    val pointList: List<Any?> = try {
                        AuroraWidgetHelper.parseModelPoints(modelFuture.get() as String)
                    } catch (unused: Exception) {
                        Collections.EMPTY_LIST
                    }
                    val obsList = if (satFuture != null) {
                        try {
                            AuroraWidgetHelper.parseObservations(satFuture.get() as String)
                        } catch (unused: Exception) {
                            Collections.EMPTY_LIST
                        }
                    } else {
                        Collections.EMPTY_LIST
                    }
                    sampledSeries = SampledSeries(frameList, pointList, obsList, System.currentTimeMillis())
                    failed = false
                } catch (e: Exception) {
                    // On failure, the model download and every pending request of this state are
                    // cancelled. The pending list is read under the manager's lock.
                    modelFuture.cancel(true)
                    synchronized(requestManager) {
                        val it = (state.pending as ArrayList<*>).iterator()
                        while (it.hasNext()) {
                            (it.next() as CancellableRequest).cancel()
                        }
                    }
                }
                // Under the lock, a cancelled state delivers nothing. A success replaces the
                // cached currentRequest. A failure reuses the cached series, which may be null,
                // and still passes failed = true.
                val receivers = synchronized(requestManager) {
                    if (state.cancelled) {
                        return
                    }
                    if (sampledSeries != null) {
                        requestManager.currentRequest = sampledSeries
                    } else {
                        sampledSeries = requestManager.currentRequest
                    }
                    val list = ArrayList((state.waiters as LinkedHashMap<*, *>).values)
                    // Cleared only if the manager still points at this state, so a newer request
                    // is not dropped.
                    if (requestManager.requestState === state) {
                        requestManager.requestState = null
                    }
                    list
                }
                // A stable copy for the lambda, taken after the fallback has been chosen.
                val series = sampledSeries
                // Every waiting receiver gets the series (or the fallback) on the main thread.
                requestManager.mainHandler.post { for (receiver in receivers) (receiver as ResultApplier).applyResult(series, failed) }
            }
            14 -> {
                // Logs a short fingerprint of the token from payload, never the token itself. The
                // value is "none" for a null or empty token and "unavailable" if hashing throws.
                val tag = payload as String?
                val tag2 = target as String?
                var token = "none"
                if (!tag.isNullOrEmpty()) {
                    token = "unavailable"
                    try {
                        val messageDigest = MessageDigest.getInstance("SHA-256")
                        val digest = messageDigest.digest(tag.toByteArray(StandardCharsets.UTF_8))
                        val sb = StringBuilder()
                        // The first 6 digest bytes become 12 lowercase hex digits. Masking with
                        // 0xf strips the sign extension of negative bytes: byte -93 (0xA3) becomes
                        // 'a' then '3'.
                        for (i in 0 until 6) {
                            sb.append(Character.forDigit(digest[i].toInt() shr 4 and 0xf, 16))
                            sb.append(Character.forDigit(digest[i].toInt() and 0xf, 16))
                        }
                        token = sb.toString()
                    } catch (unused: Exception) {
                    }
                }
                Log.i("AuroraFcm", "$tag2 token_sha256=$token length=${tag?.length ?: 0} app=3.4(57)")
            }
            15 -> {
                val obj = payload as JSONObject?
                val submitter = target as ReportSubmitter
                try {
                    // A null store or JSON object throws inside the try, so the rating and retry
                    // are skipped without any report.
                    submitter.analyticsStore!!.recordRating(obj!!.optString("key"), null)
                    submitter.retryPendingReports()
                } catch (unused: Exception) {
                }
            }
            16 -> (target as ApiClient).onResult(payload)
            17 -> saveSnapshot()
            18 -> {
                // If reading the cached checkout throws, the task stops without clearing anything.
                val store = (target as BillingManager).cache
                try {
                    value = store.checkout
                } catch (unused: Exception) {
                    return
                }
                val attempt = payload as String?
                try {
                    // Analytics are tracked only when the stored checkout's "attempt" equals this
                    // attempt. The checkout for this attempt is cleared whether or not they match.
                    if (value != null && attempt!! == (value as JSONObject).optString("attempt")) {
                        AnalyticsManager.trackDeepLink((value as JSONObject).optJSONObject("analytics"))
                    }
                    store.clearCheckoutForAttempt(attempt)
                } catch (unused: Exception) {
                }
            }
            19 -> (target as BillingManager).setError(payload as Exception?)
            20 -> {
                val report = payload as JSONObject?
                val out = (target as LoadStateViewModel).state
                try {
                    // postValue lets this run off the main thread. Any send failure is reported as
                    // ERROR.
                    ReportingHttpClient(6).sendProblemReport(report)
                    out.postValue(SendStatus.SENT)
                } catch (unused: Exception) {
                    out.postValue(SendStatus.ERROR)
                }
            }
            21 -> {
                val context = target as Context?
                var result: LocationQuota? = null
                try {
                    // A failed load gives a null quota. The callback still receives it on the main
                    // thread through a kind-23 task.
                    result = LocationStore.loadLocationState(context)
                } catch (unused: Exception) {
                }
                LocationStore.mainHandler.post(TaskRunnable(23, payload as ResultCallback?, result))
            }
            22 -> {
                val handler = target as GeocodeResultHandler
                handler.onResult(payload)
            }
            23 -> (target as ResultCallback).onResult(payload as LocationQuota?)
            24 -> {
                val service = SettingsFragment.executor
                val colors = target as IntArray?
                val base = Color.rgb(colors!![0], colors[1], colors[2])
                val view = payload as TextView
                view.setBackgroundColor(base)
                // Masking drops the alpha byte. For example, rgb(255,128,0) becomes 0xFF8000,
                // shown as "#FF8000".
                view.setText(String.format(Locale.ROOT, "#%06X", 0xFFFFFF and base))
                // Dark text on light backgrounds, judged by perceived luminance
                view.setTextColor(if (colors[0] * 0.299 + colors[1] * 0.587 + colors[2] * 0.114 > 150.0) Color.BLACK else Color.WHITE)
            }
            25 -> {
                val token = target as String?
                val context = payload as Context?
                val prefs = AppPrefs.getPrefs()
                // A revision that was never stored reads as 0.
                val revision = prefs.getLong("gps_upload_revision", 0)
                val currentToken = AppPrefs.getTagToken()
                // A token that no longer matches the current one is reported as a failed sync, and
                // no fetch is made.
                if (token!! != currentToken) {
                    FcmRegistrar.onSyncResult(context, token, false, revision)
                } else {
                    BackgroundTasks.runInBackground("server_sync_started", token)
                    // A false return from fetchSettings is reported the same way as a mismatched
                    // token.
                    if (!SettingsSync.fetchSettings(context, SyncCallback(context, token, revision))) {
                        FcmRegistrar.onSyncResult(context, token, false, revision)
                    }
                }
            }
            26 -> {
                (target as BackgroundLoader).finish(payload as DateRange?)
            }
        }
    }
}
