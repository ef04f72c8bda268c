/*
 * Turns touch gestures on a TileMapView into map changes: a double tap zooms in one level at the
 * tap point, drags pan the viewport, and single taps select the marker under the finger. It reads
 * and writes the view's center, zoom and selected marker directly and redraws through invalidate.
 */
package app.aurora;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

public final class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final TileMapView mapView;

    public MapGestureListener(TileMapView tileMapView) {
        mapView = tileMapView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        TileMapView tileMapView = mapView;
        // Adds 1 to zoom, the same step that a pinch with scale factor 2 produces in
        // MapScaleListener.
        tileMapView.zoomAt(tileMapView.zoom + 1.0, event.getX(), event.getY());
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float f, float f2) {
        TileMapView tileMapView = mapView;
        // Panning is ignored while a pinch is in progress, so the two gestures do not both move
        // the map.
        if (tileMapView.scaleDetector.isInProgress()) {
            return true;
        }
        double worldSize = tileMapView.worldSize();
        double d = f;
        // Scroll distance in pixels divided by the world size in pixels gives a fraction of the
        // world; the horizontal center wraps into [0, 1), so 0.95 plus 0.1 becomes 0.05.
        double d2 = (tileMapView.centerX + (d / worldSize));
        tileMapView.centerX = (d2 - Math.floor(d2));
        TileMapView tileMapView2 = mapView;
        // The vertical center does not wrap; clampViewport limits it instead.
        tileMapView2.centerY = (tileMapView2.centerY + (f2 / tileMapView2.worldSize()));
        tileMapView2.clampViewport();
        tileMapView2.invalidate();
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        TileMapView tileMapView = mapView;
        tileMapView.performClick();
        // Markers are tested from the end of the list, so where markers overlap the later one
        // wins.
        for (int i = tileMapView.markers.size() - 1; i >= 0; i--) {
            MapMarker marker = (MapMarker) tileMapView.markers.get(i);
            double dx = tileMapView.lonToX(marker.longitude) - event.getX();
            double halfHeight = tileMapView.getHeight() / 2.0;
            double dy = ForecastOverlay.mercatorY(marker.latitude) - tileMapView.centerY;
            // The marker's screen y is its Mercator offset from the center, scaled by the world
            // size, plus half the view height; this is compared with the tap point.
            double hypot = Math.hypot(dx,
                    (float) (tileMapView.worldSize() * dy + halfHeight) - event.getY());
            float radius = tileMapView.markerRadius(marker);
            // A hit allows the marker radius plus 2 density-scaled pixels of slack.
            if (hypot <= tileMapView.density * 2.0F + radius) {
                int id = tileMapView.selectedMarkerId = marker.id;
                tileMapView.invalidate();
                AuroraOvalMapActivity activity = tileMapView.markerListener;
                // Without a listener, the marker is still selected and redrawn, but no toast is
                // shown.
                if (activity != null) {
                    activity.selectedMarkerId = id;
                    Toast.makeText(activity, marker.label + ": " + marker.address, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The loop stops at the first hit whether or not a listener exists.
                break;
            }
        }
        return true;
    }
}
