/*
 * Applies pinch scaling to one of two views chosen by kind: kind 0 drives a TileMapView, and any
 * other kind drives a ZoomView.
 */
package app.aurora;

import android.view.ScaleGestureDetector;
import android.view.View;

public final class MapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final int kind;
    public final View view;

    public MapScaleListener(View view, int mode) {
        kind = mode;
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (kind) {
            case 0:
                TileMapView v = (TileMapView) view;
                // Zoom is in powers of two: log2 of the scale factor is added around the pinch
                // focus, so a factor of 2 adds 1 and 0.5 subtracts 1.
                v.zoomAt(v.zoom + Math.log(detector.getScaleFactor()) / Math.log(2.0),
                        detector.getFocusX(), detector.getFocusY());
                return true;
            default:
                ZoomView z = (ZoomView) view;
                // Multiplicative zoom is clamped to the range 1.0 to 2.6; for example, 2.0 times
                // 1.5 gives 3.0, which is stored as 2.6.
                z.zoom = (Math.max(1.0f, Math.min(2.6f, detector.getScaleFactor() * z.zoom)));
                z.clampOffset();
                z.invalidate();
                return true;
        }
    }
}
