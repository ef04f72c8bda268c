/*
 * Draws a pannable, zoomable Mercator world map made of three layers: darkened 256-pixel base
 * tiles, one whole-world overlay bitmap, and labelled circular markers. The viewport is centerX
 * and centerY as fractions of the world plus a fractional zoom. worldSize turns these into pixels,
 * and pans and zooms go through clampViewport. onDraw reads tiles from tileCache and queues
 * missing ones on a two-thread executor, tracking in-flight keys in fetching and retry times in
 * retryAfter. Touch events go to scale and gesture detectors whose listeners are built with this
 * view.
 */
package app.aurora;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.ui.WindowInsetsMenuCallback;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TileMapView extends View {
    /**
     * Used only when the view has no height yet; otherwise minZoom computes the floor.
     */
    private static final double MIN_ZOOM = 0d;
    private static final double MAX_ZOOM = 8d;
    /**
     * Serves as both core and maximum pool size, so at most two tile fetches run at once, with up
     * to 48 more waiting in the queue.
     */
    private static final int MAX_FETCHES = 2;

    public final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint overlayPaint;
    public final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF tileRect = new RectF();
    public final Typeface labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final ArrayList<MapMarker> markers = new ArrayList<>();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final ThreadPoolExecutor fetchExecutor = new ThreadPoolExecutor(
            MAX_FETCHES,
            MAX_FETCHES,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24 * 2)
    );
    public final BitmapSizeCache tileCache = new BitmapSizeCache(8 * 1024 * 1024, 1);
    /**
     * Keys of tiles already queued or loading, so each frame does not queue the same tile again.
     */
    public final HashSet<String> fetching = new HashSet<>();
    /**
     * Maps a tile key to a millisecond time; onDraw will not request that tile again until 60000
     * ms after it.
     */
    public final HashMap<String, Long> retryAfter = new HashMap<>();
    public final WindowInsetsMenuCallback tileIndex;
    public final File tileDir;

    public AuroraOvalMapActivity markerListener;
    /**
     * -1 selects no marker, as long as no marker uses id -1.
     */
    public int selectedMarkerId = -1;
    /**
     * Fractions of world width and height measured from the top-left; 0.5 is longitude 0, and 0.25
     * is the upper quarter.
     */
    public double centerX = 0.5d;
    public double centerY = 0.25d;
    public double zoom = 1.4d;
    public final float density;
    public final float fontSize;
    /**
     * Stops new tile requests only; tiles already in tileCache are still drawn.
     */
    public boolean paused;
    public Bitmap currentTile;
    public Bitmap previousTile;
    public ValueAnimator tileAnimator;
    /**
     * Progress of the overlay fade from previousTile to currentTile; onDraw clamps it to 0..1, and
     * 1 means the fade is complete.
     */
    public float tileTransition = 1f;

    /**
     * The first decode reads only the image bounds, and the full decode happens only for exactly
     * 256 by 256 images; any other size returns null.
     */
    public static Bitmap decodeTile(byte[] imageBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        boolean validTile = options.outWidth == 256 &&
                options.outHeight == 256;
        return validTile ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
    }

    /**
     * overlayPaint uses additive blending, and the tile colour matrix maps a channel c to
     * -0.18c+60 for red, so white (255) becomes about 14 and black becomes 60.
     */
    public TileMapView(AuroraOvalMapActivity activity) {
        super(activity);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(255);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        overlayPaint = paint;
        tileIndex = new WindowInsetsMenuCallback();
        density = getResources().getDisplayMetrics().density;
        fontSize = getResources().getDisplayMetrics().scaledDensity;
        tileDir = new File(activity.getCacheDir(), "aurora-map-tiles");
        tileDir.mkdirs();
        // The base-map tile URL is not part of this build: with an empty tile_url no tile is fetched.
        paused = getResources().getString(R.string.tile_url).isEmpty();
        // Inverts and darkens the base map tiles
        tilePaint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                -.18f, 0, 0, 0, 60,
                0, -.18f, 0, 0, 67,
                0, 0, -.16f, 0, 75,
                0, 0, 0, 1, 0
        }));
        setContentDescription(getResources().getString(R.string.aurora_map_accessibility));
        gestureDetector = new GestureDetector(activity, new MapGestureListener(this));
        scaleDetector = new ScaleGestureDetector(activity, new MapScaleListener(this, 0));
    }

    /**
     * Longitude -180..180 maps to 0..1, so 90 gives 0.75; clampViewport may then shift the
     * vertical centre.
     */
    public final void centerOn(MapMarker marker) {
        centerX = (marker.longitude + 180d) / 360d;
        centerY = ForecastOverlay.mercatorY(marker.latitude);
        clampViewport();
        invalidate();
    }

    /**
     * Returns the smallest zoom at which the world is as tall as the view: log2(height / (256 *
     * density)). For example, height 1024 px and density 2 give log2(2) = 1, and results below 0
     * become 0.
     */
    public final double minZoom() {
        double height = getHeight();
        double tileScreenSize = density * 256f;
        return height > 0d ? Math.max(0d, Math.log(height / tileScreenSize) / Math.log(2d)) : MIN_ZOOM;
    }

    /**
     * Keeps the world point under the focus fixed. It takes that point's world coordinate at the
     * old scale, applies the clamped zoom, then recentres so the same coordinate lands under the
     * focus again.
     */
    public final void zoomAt(double newZoom, float focusX, float focusY) {
        double worldBefore = worldSize();
        double clampedZoom = Math.max(minZoom(), Math.min(MAX_ZOOM, newZoom));
        double focusWorldX = centerX + (focusX - getWidth() / 2d) / worldBefore;
        double focusWorldY = centerY + (focusY - getHeight() / 2d) / worldBefore;
        zoom = clampedZoom;
        centerX = focusWorldX - (focusX - getWidth() / 2d) / worldSize();
        // Wraps the horizontal centre into [0, 1), so -0.1 becomes 0.9; the vertical centre is
        // left to clampViewport.
        centerX -= Math.floor(centerX);
        centerY = focusWorldY - (focusY - getHeight() / 2d) / worldSize();
        clampViewport();
        invalidate();
    }

    /**
     * Keeps centerY between half the view's height (as a world fraction, capped at 0.5) and one
     * minus that. For example, 1000 px against a 4000 px world keeps centerY within 0.125..0.875.
     * X is not clamped because the map wraps.
     */
    public final void clampViewport() {
        zoom = Math.max(minZoom(), Math.min(MAX_ZOOM, zoom));
        double halfViewportHeight = Math.min(.5d, Math.max(0d, getHeight() / (worldSize() * 2d)));
        centerY = Math.max(halfViewportHeight, Math.min(1d - halfViewportHeight, centerY));
    }

    /**
     * Pixel size of the whole world: 256 dp doubled per zoom step. At zoom 1.4 and density 2 that
     * is about 512 × 2.64 ≈ 1351 px.
     */
    public final double worldSize() {
        return density * 256f * Math.pow(2d, zoom);
    }

    /**
     * With a relative offset of -0.7, subtracting floor(-0.2) = -1 gives 0.3, the nearer copy of
     * that longitude.
     */
    public final float lonToX(double longitude) {
        double wrappedLongitude = (longitude + 180d) / 360d - centerX;
        // Wrap to the copy of the world nearest the viewport center
        wrappedLongitude -= Math.floor(.5d + wrappedLongitude);
        return (float) (wrappedLongitude * worldSize() + getWidth() / 2d);
    }

    /**
     * The radius is the larger of 24 dp and half the label width plus 8 dp, so the label fits
     * inside the circle. It also sets the paint's text size and typeface as a side effect.
     */
    public final float markerRadius(MapMarker marker) {
        markerPaint.setTextSize(fontSize * 15f);
        markerPaint.setTypeface(labelTypeface);
        return Math.max(24f * density, markerPaint.measureText(marker.label) / 2f + 8f * density);
    }

    public final void drawMarker(Canvas canvas, MapMarker marker) {
        float x = lonToX(marker.longitude);
        float y = (float) (getHeight() / 2d + (ForecastOverlay.mercatorY(marker.latitude) - centerY) * worldSize());
        float radius = markerRadius(marker);

        // Markers whose circle lies fully outside the view are skipped, using the radius as a
        // margin.
        if (x < -radius || x > getWidth() + radius || y < -radius || y > getHeight() + radius) return;
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.argb(245, 8, 18, 33));
        canvas.drawCircle(x, y, radius, markerPaint);
        // The selected marker gets cyan and a 2 dp stroke; all others get green and 1 dp.
        int color = marker.id == selectedMarkerId ? Color.CYAN : Color.rgb(102, 255, 166);
        markerPaint.setColor(color);
        markerPaint.setStrokeWidth((marker.id == selectedMarkerId ? 2f : 1f) * density);
        markerPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, radius, markerPaint);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setTextSize(fontSize * 15f);
        markerPaint.setTypeface(labelTypeface);
        markerPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting (descent + ascent) / 2 centres the text vertically on
        // y.
        canvas.drawText(marker.label, x, y - (markerPaint.descent() + markerPaint.ascent()) / 2f, markerPaint);

        // The badge is a small dot above the circle in the outline colour.
        if (marker.showBadge) {
            markerPaint.setColor(color);
            canvas.drawCircle(x, y - radius - 5f * density, 3f * density, markerPaint);
        }
    }

    /**
     * Stops any running fade, drops previousTile and sets progress to 1, so the next draw shows
     * currentTile at full alpha.
     */
    public final void resetFade() {
        if (tileAnimator != null) {
            tileAnimator.cancel();
            tileAnimator.removeAllUpdateListeners();
            tileAnimator = null;
        }
        previousTile = null;
        tileTransition = 1f;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(14, 21, 34));
        double worldSize = worldSize();
        // Origin is the screen position of the world's top-left corner.
        double originX = getWidth() / 2d - centerX * worldSize;
        double originY = getHeight() / 2d - centerY * worldSize;
        // Tile level is floor(zoom), capped at 8. At zoom 1.4 that is level 1: two tiles per side,
        // each worldSize / 2 wide, so a tile is drawn at 256 to 512 dp.
        int zoomLevel = Math.min((int) MAX_ZOOM, (int) Math.floor(zoom));
        int tileCount = 1 << zoomLevel;
        double tileSize = worldSize / tileCount;
        // The columns are not clamped, because the world repeats sideways; only rows are held to
        // 0..tileCount-1.
        int firstTileX = (int) Math.floor(-originX / tileSize);
        int lastTileX = (int) Math.floor((getWidth() - originX) / tileSize);
        int firstTileY = Math.max(0, (int) Math.floor(-originY / tileSize));
        int lastTileY = Math.min(tileCount - 1, (int) Math.floor((getHeight() - originY) / tileSize));

        for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
            for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
                // The double modulo handles negative columns; column -1 with 2 tiles wraps to 1.
                int wrappedTileX = ((tileX % tileCount) + tileCount) % tileCount;
                String cacheKey = zoomLevel + "_" + wrappedTileX + "_" + tileY;
                Bitmap bitmap = (Bitmap) tileCache.get(cacheKey);
                if (bitmap != null) {
                    tileRect.set((float) (originX + tileX * tileSize), (float) (originY + tileY * tileSize),
                            (float) (originX + (tileX + 1) * tileSize), (float) (originY + (tileY + 1) * tileSize));
                    canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
                    continue;
                }
                // A tile is queued only if it is not already in flight and has no retry time less
                // than 60 seconds old.
                if (!paused && !fetching.contains(cacheKey)) {
                    Long retryTime = retryAfter.get(cacheKey);
                    if (retryTime == null || System.currentTimeMillis() - retryTime >= 60_000L) {
                        fetching.add(cacheKey);
                        try {
                            fetchExecutor.execute(new BitmapLoadTask(this, cacheKey, zoomLevel, wrappedTileX, tileY, 0));
                        } catch (RejectedExecutionException ignored) {
                            // The executor rejects the task when both threads are busy and the
                            // queue is full. Removing the key lets a later frame try again.
                            fetching.remove(cacheKey);
                        }
                    }
                }
            }
        }

        if (currentTile != null) {
            // The overlay covers one whole world per copy, so it is drawn once for each horizontal
            // copy in view.
            int firstTileColumn = (int) Math.floor(-originX / worldSize);
            int lastTileColumn = (int) Math.floor((getWidth() - originX) / worldSize);

            for (int tileX = firstTileColumn; tileX <= lastTileColumn; tileX++) {
                tileRect.set((float) (originX + tileX * worldSize), (float) originY,
                        (float) (originX + (tileX + 1) * worldSize), (float) (originY + worldSize));
                Bitmap outgoingTile = previousTile;
                Bitmap incomingTile = currentTile;
                float progress = tileTransition;
                Paint paint = overlayPaint;
                int alpha;

                if (outgoingTile == null) {
                    alpha = 255;
                } else {
                    // With no outgoing bitmap the incoming one is drawn fully; otherwise the
                    // clamped progress sets its alpha, and the outgoing one gets the complement.
                    alpha = Math.round(Math.max(0f, Math.min(1f, progress)) * 255f);
                }

                // Each overlay is drawn twice with additive blending to intensify it
                if (outgoingTile != null && alpha < 255) {
                    paint.setAlpha(255 - alpha);
                    canvas.drawBitmap(outgoingTile, null, tileRect, paint);
                    canvas.drawBitmap(outgoingTile, null, tileRect, paint);
                }

                if (incomingTile != null && alpha > 0) {
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(incomingTile, null, tileRect, paint);
                    canvas.drawBitmap(incomingTile, null, tileRect, paint);
                }

                // Alpha is reset so the shared paint starts each copy at full opacity.
                paint.setAlpha(255);
            }
        }

        for (MapMarker marker : markers) {
            if (marker.id != selectedMarkerId) {
                drawMarker(canvas, marker);
            }
        }

        // The selected marker is drawn last so it stays on top
        for (MapMarker marker : markers) {
            if (marker.id == selectedMarkerId) {
                drawMarker(canvas, marker);
            }
        }
    }

    /**
     * minZoom and the vertical clamp depend on height, so a resize must clamp the viewport again.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        clampViewport();
    }

    /**
     * Both detectors see every event, and returning true keeps the rest of each gesture coming to
     * this view.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
