/*
 * Turns seek-bar movement into frame selection for two players. Kind 0 targets a map activity,
 * where progress is a time offset from the first frame and dragging stops playback. Any other kind
 * targets a ForecastViewModel, where progress is a fraction of the series span and the start and
 * end of touch toggle the seeking flag and schedule refreshes.
 */
package app.aurora;

import android.widget.SeekBar;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.util.List;

public final class TrackSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    /**
     * Cast to the map activity for kind 0 and to ForecastViewModel for every other kind.
     */
    public final Object target;

    public TrackSeekListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    private final void handleBar(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (this.kind) {
            case 0:
                // Only user drags act, and only while the activity's controls are enabled.
                if (z) {
                    AuroraOvalMapActivity activity = (AuroraOvalMapActivity) this.target;
                    if (activity.controlsEnabled) {
                        activity.stopPlayback();
                        List frames = activity.frames;
                        // Progress counts seconds after the first frame: progress 90 looks up the
                        // frame nearest the first timestamp plus 90,000.
                        activity.loadFrame(ForecastOverlay.nearestIndex(frames, i * 1000L + ((LabeledValue) frames.get(0)).timestamp));
                    }
                }
                return;
            default:
                if (z) {
                    // Progress is a fraction scaled by one million: 250,000 gives 0.25, which is
                    // clamped to 0..1 and picks the sample a quarter of the way from first to last
                    // time.
                    double fraction = i / 1E06;
                    ForecastViewModel viewModel = (ForecastViewModel) this.target;
                    ForecastState chartData = viewModel.playerState;
                    if (chartData.series != null) {
                        chartData.selectedFraction = Math.max(0.0, Math.min(1.0, fraction));
                        SampledSeries series = chartData.series;
                        long start = series.firstTime();
                        double span = series.lastTime() - series.firstTime();
                        viewModel.selectFrame(series.indexAt(start + (long) (Math.max(0.0, Math.min(1.0, Double.isNaN(fraction) ? 0.0 : fraction)) * span)), false);
                    }
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                int defaultIndex = AuroraOvalMapActivity.DEFAULT_INDEX;
                ((AuroraOvalMapActivity) this.target).stopPlayback();
                return;
            default:
                ForecastViewModel viewModel = (ForecastViewModel) this.target;
                viewModel.cancelPendingRefresh();
                ForecastState chartData = viewModel.playerState;
                chartData.seeking = true;
                chartData.resumeDelay = 0L;
                viewModel.scheduleRefresh();
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                return;
            default:
                ForecastViewModel viewModel = (ForecastViewModel) this.target;
                ForecastState chartData = viewModel.playerState;
                chartData.seeking = false;
                // On release, a selected index snaps the fraction to that sample's own timestamp,
                // so the stored fraction matches a real sample.
                int i = chartData.selectedIndex;
                SampledSeries series = chartData.series;
                if (series != null && i >= 0) {
                    chartData.selectedFraction = series.fractionAt(((TimestampedText) series.points.get(i)).timestamp);
                }
                viewModel.scheduleRefresh();
                return;
        }
    }
}
