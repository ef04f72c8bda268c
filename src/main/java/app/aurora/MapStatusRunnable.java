/*
 * Error and empty-state updates for AuroraOvalMapActivity, chosen by mode. Each branch first
 * returns if the activity is destroyed or the stored id no longer matches the activity's counter,
 * so an older request never overwrites a newer one. Mode 0 checks frameRequestId and stops
 * playback on a frame failure; other modes check loadGeneration, with mode 1 reporting a failed
 * load and the rest reporting missing imagery.
 */
package app.aurora;

import android.view.View;
import android.widget.Toast;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.R;

public final class MapStatusRunnable implements Runnable {
    public final int mode;
    public final AuroraOvalMapActivity activity;
    public final int requestId;

    /**
     * The second argument is the request id and the third the mode.
     */
    public MapStatusRunnable(AuroraOvalMapActivity auroraOvalMapActivity, int i, int i2) {
        this.mode = i2;
        this.activity = auroraOvalMapActivity;
        this.requestId = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AuroraOvalMapActivity activity = this.activity;
                int i = this.requestId;
                if (activity.destroyed || i != activity.frameRequestId) return;
                activity.stopPlayback();
                Toast.makeText(activity, R.string.aurora_forecast_unavailable_now, Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                AuroraOvalMapActivity activity = this.activity;
                int i = this.requestId;
                if (activity.destroyed || i != activity.loadGeneration) return;
                activity.refreshButton.setEnabled(true);
                activity.loadingBar.setVisibility(View.GONE);
                activity.overlayText.setText(R.string.aurora_forecast_unavailable_now);
                // Without a cache listener the failure text goes into the footer; with one, only a
                // toast is shown and the footer is left unchanged.
                if (activity.cacheListener == null) {
                    activity.footerText.setText(R.string.couldnt_load_details);
                } else {
                    Toast.makeText(activity, R.string.couldnt_load_details, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                AuroraOvalMapActivity activity = this.activity;
                int i = this.requestId;
                if (activity.destroyed || i != activity.loadGeneration) return;
                activity.overlayText.setText(R.string.aurora_map_no_imagery_available);
                return;
            }
        }
    }
}
