/*
 * Carries one deferred UI update to a screen or controller, with kind selecting which branch of
 * run executes. Most branches first compare arg with a generation or request counter on the
 * target, so a result from an older request is dropped. They then check that the target is still
 * live (added, has a view, not destroyed, dialog showing) before touching views. Kinds 0 and 1
 * finish an aurora oval map load, 3 merges billing product details, 4 fills settings entitlement
 * labels, 5 applies or reports solar wind data, and 6 fills trend charts. Kind 2 reads the
 * entitlement and posts a StepRunnable to the controller's handler.
 */
package app.aurora;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Runs one of several UI callbacks chosen by kind. The target and payload are cast to whatever
 * that kind expects (kinds 0-6).
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run. A value with no case makes run do nothing.
     */
    public final int kind;
    public final Object target;
    /**
     * The counter value captured when the work began, compared against the target's current
     * counter. For kind 2 it is only passed on to StepRunnable.
     */
    public final int arg;
    /**
     * The result object whose type depends on kind. It may be null for kinds 5 and 6, where null
     * means the fetch failed.
     */
    public final Object payload;

    public DispatchRunnable(Object target, int arg, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only kind 5 clears this, when its payload is null.
        boolean success = true;
        switch (this.kind) {
            case 6: {
                ForecastTrendDialog trendDialog = (ForecastTrendDialog) this.target;
                // A changed requestCount means a newer request owns the dialog, so this result is
                // discarded.
                if (this.arg != trendDialog.requestCount) {
                    return;
                }
                if (!trendDialog.isAdded()) {
                    return;
                }
                Dialog dialog = trendDialog.getDialog();
                if (dialog == null) {
                    return;
                }
                if (!dialog.isShowing()) {
                    return;
                }

                // 8 is View.GONE and 0 is View.VISIBLE. The old chart views are cleared before
                // anything is added, so repeated deliveries don't stack sections.
                trendDialog.progressBar.setVisibility(8);
                trendDialog.contentLayout.removeAllViews();
                SpaceWeatherSeries series = (SpaceWeatherSeries) this.payload;
                // A null series shows the status message in place of charts.
                if (series == null) {
                    trendDialog.statusText.setText(2131952329);
                    trendDialog.statusText.setVisibility(0);
                    return;
                }

                trendDialog.statusText.setVisibility(8);
                long now = System.currentTimeMillis();
                // Solar mode adds two sections, speed and Bz, each with its own string label.
                // Otherwise a single Kp section is added. All sections share the same "now"
                // timestamp.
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
                // The settings refresh counter must still match, or a newer refresh has replaced
                // this one.
                if (this.arg != fragment.refreshGeneration) {
                    return;
                }
                TextView version = (TextView) fragment.getView().findViewById(R.id.libraryVersion);
                Entitlement info = (Entitlement) this.payload;
                // The plan label goes into the libraryVersion view and the status into the
                // libraryDate view.
                version.setText(info.planLabel);
                version = (TextView) fragment.getView().findViewById(R.id.libraryDate);
                version.setText(info.status);
                return;
            }
            case 1: {
                AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                AtomicInteger failures = (AtomicInteger) this.payload;
                if (activity.destroyed) {
                    return;
                }
                if (this.arg != activity.loadGeneration) {
                    return;
                }
                // Any nonzero failure count shows an error message and returns before controls are
                // re-enabled.
                if (failures.get() != 0) {
                    activity.overlayText.setText(2131952018);
                    return;
                }

                activity.setControlsEnabled(true);
                // A positive frameTime is a requested time to jump to. The nearest frame is
                // loaded, and the field is reset to 0 so the jump happens once.
                if (activity.frameTime > 0L) {
                    activity.loadFrame(ForecastOverlay.nearestIndex(activity.frames, activity.frameTime));
                    activity.frameTime = 0L;
                }
                return;
            }
            case 5: {
                AuroraFragment fragment = (AuroraFragment) this.target;
                ParamsPair solarWind = (ParamsPair) this.payload;
                if (this.arg != fragment.requestGeneration) {
                    return;
                }
                if (!fragment.isAdded()) {
                    return;
                }
                if (fragment.getView() == null) {
                    return;
                }

                // A null payload means no solar wind data, so a Snackbar is shown instead of
                // updating gauges.
                if (solarWind == null) {
                    View view = fragment.getView();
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
                            // A plain FrameLayout is remembered, but the walk keeps going upward,
                            // so a later match replaces it.
                            group = (ViewGroup) view;
                        }
                        ViewParent parent = view.getParent();
                        if (parent instanceof View) {
                            view = (View) parent;
                        } else {
                            view = null;
                        }
                    } while (view != null);
                    // The walk reached the root without finding a CoordinatorLayout or any
                    // FrameLayout.
                    if (group == null) {
                        throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                    }
                    // A positive Snackbar duration is taken as milliseconds, so 1800 shows it for
                    // 1.8 seconds.
                    Snackbar.make(group, text, 1800).show();
                } else {
                    // The in-memory copy is set first, so updateGauges below reads the new data
                    // even if persisting fails.
                    fragment.cachedSolarWind = solarWind;
                    // The returned instance is unused. The next statement reads the static
                    // AppPrefs.appContext.
                    AppPrefs.getInstance(fragment.requireContext());
                    try {
                        // Stores a JSON object with "now", "future" and "source" under
                        // solar_wind_cache in private mode (0). apply writes asynchronously.
                        AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).edit()
                                .putString("solar_wind_cache",
                                        new JSONObject().put("now", ParamsPair.toJsonArray(solarWind.first))
                                                .put("future", ParamsPair.toJsonArray(solarWind.second))
                                                .put("source", solarWind.label).toString())
                                .apply();
                    } catch (Exception e) {
                        // Caching is best effort
                    }
                    fragment.updateGauges();
                }

                if (solarWind == null) {
                    success = false;
                }
                // Runs for both outcomes, with false only when the payload was null.
                fragment.finishLoading(success);
                return;
            }
            case 0: {
                AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                OvalResult result = (OvalResult) this.payload;
                if (this.arg != activity.loadGeneration) {
                    return;
                }
                if (activity.destroyed) {
                    return;
                }
                // Replaces the frame list and keeps the whole result on the activity.
                activity.cacheListener = result;
                activity.frames = (List) result.meta.frames;
                // Evicting first leaves this result's bitmap as the only cache entry, keyed by its
                // label.
                activity.bitmapCache.evictAll();
                activity.bitmapCache.put(result.label, result.bitmap);
                var mapView = activity.mapView;
                Bitmap bitmap = result.bitmap;
                // Resets the fade, swaps in the new tile, then invalidates so the view redraws
                // with it.
                mapView.resetFade();
                mapView.currentTile = bitmap;
                mapView.invalidate();
                activity.loadingBar.setVisibility(8);
                activity.refreshButton.setEnabled(true);
                // One of two string resources is chosen by fromCache. A fetchedAt of 0 or less
                // shows a placeholder string in place of a formatted time.
                activity.footerText.setText(activity.getString(result.fromCache ? 2131952022 : 2131952039, result.meta.fetchedAt > 0L ? activity.formatTime(result.meta.fetchedAt) : activity.getString(2131952038)));
                // Points at the newest frame, or 0 when the list is empty.
                activity.frameIndex = Math.max(0, activity.frames.size() - 1);
                if (!activity.frames.isEmpty()) {
                    activity.leftLabel.setText(activity.formatTime(((LabeledValue) activity.frames.get(0)).timestamp));
                    activity.rightLabel.setText(activity.formatTime(((LabeledValue) activity.frames.get(activity.frames.size() - 1)).timestamp));
                    // The seek bar range is the span between the first and last frames in whole
                    // seconds. For example, frames 30 minutes apart give a max of 1800. Progress
                    // set to max selects the newest frame.
                    activity.seekBar.setMax((int) ((((LabeledValue) activity.frames.get(activity.frames.size() - 1)).timestamp - ((LabeledValue) activity.frames.get(0)).timestamp) / 1000L));
                    activity.seekBar.setProgress(activity.seekBar.getMax());
                    activity.titleText.setText(activity.formatTime(((LabeledValue) activity.frames.get(activity.frameIndex)).timestamp));
                }
                return;
            }
            case 3: {
                BillingManager billing = (BillingManager) this.target;
                // Results from an earlier sync attempt are ignored.
                if (this.arg != billing.syncAttempts) {
                    return;
                }
                // Only a delivery that arrives while loading is set merges details and notifies. A
                // second delivery for the same attempt does nothing.
                if (billing.loading) {
                    billing.loading = false;
                    billing.productDetails.putAll((EnumMap) this.payload);
                    billing.notifyStateChanged();
                }
                return;
            }
            case 2: {
                ForecastViewModel controller = (ForecastViewModel) this.target;
                // No staleness check happens here. arg is forwarded for StepRunnable to use.
                var entitlement = new EntitlementReader(controller.appContext, 0).getEntitlement();
                var banner = controller.createBanner(entitlement.enabled);
                controller.handler.post(new StepRunnable(controller, this.arg, entitlement, banner, (BannerRunnable) this.payload));
                return;
            }
        }
    }
}
