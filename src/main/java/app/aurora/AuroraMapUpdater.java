/*
 * Runnable with two jobs chosen by the constructor. Mode 0 applies a decoded map frame to
 * AuroraOvalMapActivity's map view, title and seek bar. Mode 1 parses a downloaded body for
 * KpForecastFragment and posts the result to a view. Fields are stored untyped and cast back in
 * run, so each constructor must supply the types its branch expects. requestId serves both paths:
 * mode 0 drops results for stale requests, and mode 1 uses it to pick the parser.
 */
package app.aurora;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.aurora.ChartResult;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.util.concurrent.ExecutorService;

public final class AuroraMapUpdater implements Runnable {
    public final Object target;
    public final int requestId;
    public final Object payload;
    public final Object extra;
    public final int frameIndex;
    public final int mode;

    public AuroraMapUpdater(AuroraOvalMapActivity activity, int requestId, Bitmap bitmap, int frameIndex, LabeledValue frame) {
        this.mode = 0;
        this.target = activity;
        this.requestId = requestId;
        this.payload = bitmap;
        this.frameIndex = frameIndex;
        this.extra = frame;
    }

    public AuroraMapUpdater(KpForecastFragment fragment, int requestId, String body, View chartTextView, int pageIndex) {
        this.mode = 1;
        this.target = fragment;
        this.requestId = requestId;
        this.payload = body;
        this.extra = chartTextView;
        this.frameIndex = pageIndex;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                int requestId = this.requestId;
                Bitmap bitmap = (Bitmap) this.payload;
                int frameIndex = this.frameIndex;
                LabeledValue frame = (LabeledValue) this.extra;
                // Ignore results of superseded frame requests
                if (activity.destroyed || requestId != activity.frameRequestId) return;
                TileMapView tileMapView = activity.mapView;
                // During playback the crossfade lasts one frame interval, e.g. speed 4 gives 250
                // ms; when not playing, a short 120 ms fade is used.
                long fadeDuration = activity.playing ? 1000 / ((long) activity.playbackSpeed) : 120L;
                // A paused map view keeps its current tile, but the frame index, title and seek
                // bar below still advance.
                if (!tileMapView.paused) {
                    tileMapView.resetFade();
                    // Swaps the tile without animation when there is no prior tile, the same
                    // bitmap arrives again, or the duration is not positive.
                    if (tileMapView.currentTile == null || tileMapView.currentTile == bitmap || fadeDuration <= 0) {
                        tileMapView.resetFade();
                        tileMapView.currentTile = bitmap;
                        tileMapView.invalidate();
                    } else {
                        // Keeps the old tile as previousTile and animates tileTransition from 0 to
                        // 1, redrawing on each step, so the view can blend the two tiles.
                        tileMapView.previousTile = tileMapView.currentTile;
                        tileMapView.currentTile = bitmap;
                        tileMapView.tileTransition = 0f;
                        tileMapView.tileAnimator = ValueAnimator.ofFloat(0f, 1f);
                        tileMapView.tileAnimator.setDuration(fadeDuration);
                        tileMapView.tileAnimator.setInterpolator(new LinearInterpolator());
                        tileMapView.tileAnimator.addUpdateListener(animation -> { tileMapView.tileTransition = (Float) animation.getAnimatedValue(); tileMapView.invalidate(); });
                        tileMapView.tileAnimator.start();
                    }
                }
                activity.frameIndex = frameIndex;
                activity.titleText.setText(activity.formatTime(frame.timestamp));
                // The seek bar position is seconds since the first frame; e.g. a frame 90000 ms
                // after frames[0] sets progress 90.
                activity.seekBar.setProgress((int) ((frame.timestamp - ((LabeledValue) activity.frames.get(0)).timestamp) / 1000L));
                // The next tick is scheduled only once this frame is shown, and removing the
                // pending one first keeps at most one tick queued.
                if (activity.playing) {
                    activity.handler.removeCallbacks(activity.playbackTick);
                    activity.handler.postDelayed(activity.playbackTick, 1000 / activity.playbackSpeed);
                }
                return;
            }
            default: {
                ExecutorService executorService = KpForecastFragment.fetchPool;
                KpForecastFragment fragment = (KpForecastFragment) this.target;
                fragment.getClass();
                int requestId = this.requestId;
                String body = (String) this.payload;
                KpForecast forecast = null;
                ChartResult chartResult = null;
                Long snapshotMillis = null;
                try {
                    // 1000 selects the Kp forecast parser and 2000 the outlook chart with its
                    // issued time; other ids leave every result null. Parse errors are swallowed,
                    // so the chart task still runs with nulls.
                    if (requestId == 1000) {
                        forecast = KpForecast.parse(body);
                    } else if (requestId == 2000) {
                        chartResult = NumberParser.parseOutlook(body);
                        snapshotMillis = ScheduleUtils.parseIssuedDate(body);
                    }
                } catch (Exception e) {
                }
                int pageIndex = this.frameIndex;
                View chartTextView = (View) this.extra;
                // Posts the results to the view's thread together with pageIndex and requestId.
                chartTextView.post(new ChartUpdateTask(fragment, chartTextView, pageIndex, requestId, forecast, chartResult, snapshotMillis));
                return;
            }
        }
    }
}
