/*
 * Handles the forecast player's buttons by type, reading and updating the view model's shared
 * ForecastState. Type 0 jumps to the frame for the current time, and types 1 and 2 set the step
 * size to 4 or 8. Any other type starts playback.
 */
package app.aurora;

import android.view.View;

public final class TimerClickListener implements View.OnClickListener {

    public final ForecastViewModel owner;
    public final int type;

    public TimerClickListener(ForecastViewModel owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ForecastViewModel model = this.owner;
                ForecastState data = model.playerState;
                // Without a loaded series there is no frame to jump to, so the click does nothing.
                if (data.series != null) {
                    // Any pending refresh is cancelled and seeking cleared before the frame
                    // nearest the current time is selected.
                    model.cancelPendingRefresh();
                    data.seeking = false;
                    model.selectFrame(data.series.indexAt(System.currentTimeMillis()), false);
                    break;
                } else {
                    return;
                }
            case 1:
                this.owner.setStepSize(4);
                return;
            case 2:
                this.owner.setStepSize(8);
                return;
            default:
                ForecastViewModel model2 = this.owner;
                ForecastState data2 = model2.playerState;
                // Playback starts only while listening with a series loaded; otherwise the click
                // is ignored.
                if (data2.listening) {
                    SampledSeries series = data2.series;
                    if (series != null) {
                        if (data2.playing) {
                            // When already playing, only the pending refresh is cancelled, and
                            // playing stays true here.
                            model2.cancelPendingRefresh();
                        } else {
                            data2.playing = true;
                            data2.failed = false;
                            int i = data2.selectedIndex;
                            // When nothing is selected, or the selected point's text matches
                            // frameKey, the next tick is posted after one frame interval.
                            // Otherwise that frame is selected first.
                            if (i < 0 || ((TimestampedText) series.points.get(i)).text.equals(data2.frameKey)) {
                                model2.handler.postDelayed(model2.refreshTask, model2.frameIntervalMs());
                            } else {
                                model2.selectFrame(data2.selectedIndex, true);
                            }
                            model2.scheduleRefresh();
                        }
                         break;
                    }
                    return;
                }
                return;
        }
    }

}
