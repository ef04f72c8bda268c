package app.aurora;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.util.ArrayList;

public final class MapClickListener implements View.OnClickListener {
    public final int actionId;
    public final AuroraOvalMapActivity activity;

    public MapClickListener(AuroraOvalMapActivity activity, int id) {
        this.actionId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                // Acts as a toggle: a playing map stops, and a stopped one starts only when
                // controls are enabled.
                if (this.activity.playing) {
                    this.activity.stopPlayback();
                } else if (this.activity.controlsEnabled) {
                    this.activity.playing = true;
                    this.activity.updatePlayButton();
                    int next = this.activity.frameIndex;
                    // Playback resumes at the current frame unless it is the last, when it wraps
                    // to 0; with 10 frames, index 4 stays 4 and index 9 becomes 0.
                    this.activity.loadFrame(next < this.activity.frames.size() - 1 ? next : 0);
                }
                return;
            case 1:
                int size = AuroraOvalMapActivity.DEFAULT_INDEX;
                this.activity.stopPlayback();
                // Skipped for an empty list, where size - 1 would be -1.
                if (!this.activity.frames.isEmpty()) {
                    this.activity.loadFrame(this.activity.frames.size() - 1);
                }
                return;
            case 2:
                int initial = AuroraOvalMapActivity.DEFAULT_INDEX;
                this.activity.finish();
                return;
            case 3:
                TileMapView mv = this.activity.mapView;
                // One zoom level per tap, anchored at the view's centre so the middle of the map
                // stays put.
                mv.zoomAt(mv.zoom + 1.0, mv.getWidth() / 2.0f, mv.getHeight() / 2.0f);
                return;
            case 4:
                TileMapView mv2 = this.activity.mapView;
                mv2.zoomAt(mv2.zoom - 1.0, mv2.getWidth() / 2.0f, mv2.getHeight() / 2.0f);
                return;
            case 5:
                // Centers the map on the selected location.
                ArrayList locations = this.activity.locations;
                int count = locations.size();
                int position = 0;
                // There is no break, so every marker whose id matches is centred on in turn and
                // the last one wins.
                while (position < count) {
                    Object item = locations.get(position);
                    position++;
                    MapMarker location = (MapMarker) item;
                    if (location.id == this.activity.selectedLocationId) {
                        this.activity.mapView.centerOn(location);
                    }
                }
                return;
            case 6:
                // The monitor is invalidated before reload(true) runs.
                this.activity.auroraMonitor.invalidate();
                this.activity.reload(true);
                return;
            default:
                int defaultIndex = AuroraOvalMapActivity.DEFAULT_INDEX;
                // A missing app for the VIEW intent is caught, so the tap does nothing.
                try {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.openstreetmap.org/copyright")));
                    return;
                } catch (ActivityNotFoundException e) {
                    // No browser available.
                    return;
                }
        }
    }
}
