/*
 * Gets the aurora probability text for one map marker and hands it back to the map screen. Mode 0
 * does the work on the calling thread: it reads a small per-location cache file, fetches a new
 * value and rewrites the cache. It then posts an AlertTask with the marker's index and the text to
 * the activity's handler. Any other mode only submits a mode-0 copy of the task to the activity's
 * jobRegistry.
 */
package app.aurora;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;


/// Fetches the current Ovation probability at a single map point.
public final class OvationFetchTask implements Runnable {
    public final AuroraOvalMapActivity activity;
    public final MapMarker point;
    public final int index;
    public final int mode;
    public OvationFetchTask(AuroraOvalMapActivity activity, MapMarker point, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.point = point;
        this.index = index;
    }
    /// Queries ovation.php for this point and caches the result; on failure falls back to the cached value.
    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                AuroraOvalMapActivity mapActivity = this.activity;
                OvalCache cache = mapActivity.frameStore;
                MapMarker marker = this.point;
                double latitude = marker.latitude;
                File dir = cache.cacheDir;
                StringBuilder name = new StringBuilder("prob-");
                double longitude = marker.longitude;
                // The cache file is named after the SHA-256 of the coordinates.
                String key = latitude + "," + longitude;
                String hash;
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for(byte b : digest) {
                        hex.append(String.format(Locale.US, "%02x", b));
                    }
                    hash = hex.toString();
                } catch(Exception e) {
                    throw new IllegalStateException(e);
                }
                File file = new File(dir, name.append(hash).append(".json").toString());
                JSONObject stored = null;
                try {
                    // A missing, unreadable or over-2048-byte cache file leaves stored null.
                    stored = new JSONObject(new String(OvalCache.readCapped(file, 2048), StandardCharsets.UTF_8));
                } catch(Exception ignored) {
                }
                String value;
                try {
                    // Coordinates are formatted with Locale.US so the decimal separator is '.' in
                    // any device locale. The second ';'-separated field of the reply is parsed and
                    // suffixed with "%". A reply with no ';' throws ArrayIndexOutOfBoundsException
                    // and takes the fallback below.
                    value = NumberParser.parseInteger(100,
                        AppUtils.fetchUrl(String.format(Locale.US,
                            "https://forecast-host.example/ovation.php?android=1&lat=%.6f&long=%.6f", latitude,
                            longitude), "ovation").split(";", -1)[1]) + "%";
                    OvalCache.writeAtomic(file,
                        new JSONObject().put("fetchedAt", System.currentTimeMillis()).put("value", value)
                            .toString().getBytes(StandardCharsets.UTF_8));
                } catch(Exception e) {
                    // On any failure, the last cached value is used regardless of its age, or an
                    // em dash when none exists.
                    value = "\u2014";
                    if(stored != null) {
                        value = stored.optString("value", "\u2014");
                    }
                }
                // The result goes back through the activity's handler, so AlertTask runs on that
                // handler's thread.
                mapActivity.handler.post(new AlertTask(mapActivity, this.index, marker, value, 0));
                return;
            }

            default: {
                int maxIndex = AuroraOvalMapActivity.DEFAULT_INDEX;
                AuroraOvalMapActivity activity = this.activity;

                OvationFetchTask job = new OvationFetchTask(
                    activity,
                    this.point,
                    this.index, 0
                );
                activity.jobRegistry.submit(job);
                return;
            }
        }
    }
}
