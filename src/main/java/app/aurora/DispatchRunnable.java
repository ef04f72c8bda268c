package app.aurora;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.R;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.queue.LocationDeps;
import app.result.ResultChannel;
import app.snackbar.SnackbarImpl;
import app.snackbar.SnackbarRecord;
import app.timing.DurationCalculator;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Runs one of several UI callbacks chosen by kind. The target and payload are cast to whatever
 * that kind expects. Any kind the switch does not match ends by delivering the payload to a
 * ResultChannel target.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object payload;

    public DispatchRunnable(Object target, int arg, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public final void run() {
        boolean success = true;
        switch (this.kind) {
            case 6: {
                ForecastTrendDialog trendDialog = (ForecastTrendDialog) this.target;
                // The arg is the request count captured when the load was started. A newer request
                // changes the count, so a mismatch means this result is outdated and is dropped.
                if (this.arg != trendDialog.requestCount) {
                    return;
                }
                // Views are touched only while the fragment is added and its dialog is still
                // showing.
                if (!trendDialog.isAdded()) {
                    return;
                }
                Dialog dialog = trendDialog.y;
                if (dialog == null) {
                    return;
                }
                if (!dialog.isShowing()) {
                    return;
                }

                trendDialog.progressBar.setVisibility(8);
                trendDialog.contentLayout.removeAllViews();
                SpaceWeatherSeries series = (SpaceWeatherSeries) this.payload;
                // A null series means the load failed, so only the status message is shown.
                if (series == null) {
                    trendDialog.statusText.setText(2131952329);
                    trendDialog.statusText.setVisibility(0);
                    return;
                }

                trendDialog.statusText.setVisibility(8);
                // One timestamp is shared so every section is drawn relative to the same moment.
                long now = System.currentTimeMillis();
                // Solar mode shows two sections, while the other mode shows only Kp.
                if (trendDialog.solarMode) {
                    String label = trendDialog.getString(2131952369);
                    trendDialog.addTrendSection(2, series.speedSamples, now, 2131952327, label);
                    label = trendDialog.getString(2131952368);
                    trendDialog.addTrendSection(3, series.bzSamples, now, 2131952313, label);
                } else {
                    trendDialog.addTrendSection(1, series.kpSamples, now, 2131952319, "Kp");
                }
                return;
            }
            case 4: {
                ExecutorService executor = SettingsFragment.executor;
                SettingsFragment fragment = (SettingsFragment) this.target;
                if (!fragment.isAdded()) {
                    return;
                }
                if (fragment.getView() == null) {
                    return;
                }
                // The checks run in this order: attached, has a view, then same refresh
                // generation. Only then are the views looked up.
                if (this.arg != fragment.refreshGeneration) {
                    return;
                }
                TextView version = (TextView) fragment.getView().findViewById(R.id.libraryVersion);
                LibraryVersion info = (LibraryVersion) this.payload;
                version.setText(info.libraryName);
                version = (TextView) fragment.getView().findViewById(R.id.libraryDate);
                version.setText(info.libraryVersion);
                return;
            }
            case 1: {
                AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                AtomicInteger failures = (AtomicInteger) this.payload;
                // Nothing runs after the activity is destroyed or once a newer load has started.
                if (activity.destroyed) {
                    return;
                }
                if (this.arg != activity.loadGeneration) {
                    return;
                }
                // Any failed frame leaves the controls disabled and shows the error text instead.
                if (failures.get() != 0) {
                    activity.overlayText.setText(2131952018);
                    return;
                }

                activity.setControlsEnabled(true);
                // A positive frameTime is a pending time to restore. It jumps to the nearest frame
                // once and is then cleared so it is not applied again.
                if (activity.frameTime > 0L) {
                    activity.loadFrame(ForecastOverlay.nearestIndex(activity.frames, activity.frameTime));
                    activity.frameTime = 0L;
                }
                return;
            }
            case 5: {
                SolarWindFragment fragment = (SolarWindFragment) this.target;
                SolarWindData solarWind = (SolarWindData) this.payload;
                if (this.arg != fragment.requestGeneration) {
                    return;
                }
                if (!fragment.isAdded()) {
                    return;
                }
                if (fragment.getView() == null) {
                    return;
                }

                // A null payload is reported as a failure snackbar. The walk below finds its
                // parent view.
                if (solarWind == null) {
                    View view = fragment.getView();
                    int[] styleAttrs = SnackbarImpl.STYLE_ATTRS;
                    CharSequence text = view.getResources().getText(2131952301);
                    ViewGroup group = null;
                    // Walk up to a CoordinatorLayout, else the content frame or the outermost FrameLayout
                    do {
                        if (view instanceof CoordinatorLayout) {
                            group = (ViewGroup) view;
                            break;
                        }
                        if (view instanceof FrameLayout) {
                            if (view.getId() == android.R.id.content) {
                                group = (ViewGroup) view;
                                break;
                            }
                            group = (ViewGroup) view;
                        }
                        ViewParent parent = view.getParent();
                        if (parent instanceof View) {
                            view = (View) parent;
                        } else {
                            view = null;
                        }
                    } while (view != null);
                    // Without a CoordinatorLayout or FrameLayout ancestor this throws out of run,
                    // and finishLoading is never reached.
                    if (group == null) {
                        throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                    }
                    Context context = group.getContext();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    TypedArray array = context.obtainStyledAttributes(SnackbarImpl.STYLE_ATTRS);
                    int resourceId = array.getResourceId(0, -1);
                    int resourceId1 = array.getResourceId(1, -1);
                    array.recycle();
                    // Which of the two layouts is inflated depends on whether both style
                    // attributes resolve.
                    SnackbarContentLayout layout = (SnackbarContentLayout) inflater.inflate(resourceId != -1
                            && resourceId1 != -1 ? 2131558515 : 2131558436, group, false);
                    SnackbarImpl snackbar = new SnackbarImpl(context, group, layout, layout);
                    ((SnackbarContentLayout) snackbar.view.getChildAt(0)).getMessageView().setText(text);
                    snackbar.duration = 1800;
                    LocationDeps manager = LocationDeps.getInstance();
                    int duration = snackbar.duration;
                    // -2 is Snackbar's indefinite length and is kept as is. On API 29 and later,
                    // timed durations are adjusted for the user's accessibility timeout.
                    if (duration != -2 && Build.VERSION.SDK_INT >= 29) {
                        duration = DurationCalculator.getRecommendedTimeout(snackbar.accessibilityManager, duration);
                    }
                    var callback = snackbar.managerCallback;
                    Object lock = manager.lock;
                    // This runs under the manager's lock. If this snackbar is already current, its
                    // duration is updated and its timeout restarted. Otherwise it becomes
                    // nextRecord, reusing an already queued record for the same callback. It is
                    // shown at once when nothing is current or the current record is not
                    // cancelled.
                    synchronized (lock) {
                        if (manager.isCurrent(callback)) {
                            SnackbarRecord current = (SnackbarRecord) manager.currentRecord;
                            current.duration = duration;
                            ((Handler) manager.handler).removeCallbacksAndMessages(current);
                            manager.scheduleTimeout((SnackbarRecord) manager.currentRecord);
                        } else {
                            SnackbarRecord next = (SnackbarRecord) manager.nextRecord;
                            if (next != null && next.callback.get() == callback) {
                                ((SnackbarRecord) manager.nextRecord).duration = duration;
                            } else {
                                manager.nextRecord = new SnackbarRecord(duration, callback);
                            }
                            SnackbarRecord current = (SnackbarRecord) manager.currentRecord;
                            if (current == null || !manager.cancelRecord(current, 4)) {
                                manager.currentRecord = null;
                                manager.showNext();
                            }
                        }
                    }
                } else {
                    // The data is kept in memory first. Persisting the JSON is allowed to fail
                    // without stopping the gauge update.
                    fragment.cachedSolarWind = solarWind;
                    SettingsStore.getInstance(fragment.requireContext());
                    try {
                        SettingsStore.appContext.getSharedPreferences("FCMSharedPref", 0).edit()
                                .putString("solar_wind_cache",
                                        new JSONObject().put("now", SolarWindData.toJson(solarWind.now))
                                                .put("future", SolarWindData.toJson(solarWind.future))
                                                .put("source", solarWind.source).toString())
                                .apply();
                    } catch (Exception e) {
                        // Caching is best effort
                    }
                    fragment.updateGauges();
                }

                // finishLoading runs for both outcomes, and only a null payload counts as failure.
                if (solarWind == null) {
                    success = false;
                }
                fragment.finishLoading(success);
                return;
            }
            case 0: {
                AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                FrameLoadResult result = (FrameLoadResult) this.payload;
                // Results from an older load or for a destroyed activity are ignored.
                if (this.arg != activity.loadGeneration) {
                    return;
                }
                if (activity.destroyed) {
                    return;
                }
                activity.cacheListener = result;
                activity.frames = (List) result.meta.frames;
                // The cache is cleared so it holds only the bitmap of the freshly loaded frame.
                activity.bitmapCache.evictAll();
                activity.bitmapCache.put(result.label, result.bitmap);
                var mapView = activity.mapView;
                Bitmap bitmap = result.bitmap;
                // The view is prepared before the bitmap is swapped in, then redrawn.
                mapView.prepareFrame();
                mapView.bitmap = bitmap;
                mapView.invalidate();
                activity.loadingBar.setVisibility(8);
                activity.refreshButton.setEnabled(true);
                // A fetchedAt of zero or less shows a placeholder string in place of a time.
                activity.footerText.setText(activity.getString(result.fromCache ? 2131952022 : 2131952039, result.meta.fetchedAt > 0L ? activity.formatTime(result.meta.fetchedAt) : activity.getString(2131952038)));
                // The last (newest) frame is selected. An empty list yields index 0, and the
                // labels are left unchanged.
                activity.frameIndex = Math.max(0, activity.frames.size() - 1);
                if (!activity.frames.isEmpty()) {
                    activity.leftLabel.setText(activity.formatTime(((MapFrame) activity.frames.get(0)).timestamp));
                    activity.rightLabel.setText(activity.formatTime(((MapFrame) activity.frames.get(activity.frames.size() - 1)).timestamp));
                    // The range is in seconds between the first and last frames, for example
                    // frames three hours apart give a max of 10800.
                    activity.seekBar.setMax((int) ((((MapFrame) activity.frames.get(activity.frames.size() - 1)).timestamp - ((MapFrame) activity.frames.get(0)).timestamp) / 1000L));
                    activity.seekBar.setProgress(activity.seekBar.getMax());
                    activity.titleText.setText(activity.formatTime(((MapFrame) activity.frames.get(activity.frameIndex)).timestamp));
                }
                return;
            }
            case 3: {
                BillingManager billing = (BillingManager) this.target;
                // Only the current sync attempt applies, and only while still loading. A second
                // delivery for the same attempt changes nothing.
                if (this.arg != billing.syncAttempts) {
                    return;
                }
                if (billing.loading) {
                    billing.loading = false;
                    billing.productDetails.putAll((EnumMap) this.payload);
                    billing.notifyStateChanged();
                }
                return;
            }
            case 2: {
                BannerController controller = (BannerController) this.target;
                // The entitlement is read here, then the banner work continues on the controller's
                // handler.
                var entitlement = new PrefsStore(controller.appContext, 0).getEntitlement();
                var banner = controller.createBanner(entitlement.enabled);
                controller.handler.post(new StepRunnable(controller, this.arg, entitlement, banner, (BannerListener) this.payload));
                return;
            }
        }

        ((ResultChannel) this.target).receiver.deliver(this.arg, (Serializable) this.payload);
    }
}
