/*
 * Downloads one image in the background and shows it in an ImageView, then updates a chart
 * fragment's accessibility text and failure feedback. The constructor tags the view with the task
 * under R.id.tag_loader. A newer task for the same view replaces that tag, and onPostExecute only
 * touches the view while the tag still points to this task. The download runs through
 * HttpClient.runWithContext with a cancel token. The bytes are decoded with power-of-two
 * downsampling so that no side is wider than 1280 px.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvabex.auroraalerts.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

public final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * One shared pool of four worker threads, created once when the class loads.
     */
    public static final ExecutorService THREAD_POOL;

    static {
        THREAD_POOL = Executors.newFixedThreadPool(4);
    }

    /**
     * A weak reference, so a pending task does not keep a view alive; once the view is collected,
     * the UI update is skipped.
     */
    public final WeakReference<ImageView> viewRef;

    /**
     * Cleared after completion or cancellation, so the fragment and views it refers to are
     * released.
     */
    public ChartRequest request;

    /**
     * Passed to runWithContext together with the download.
     */
    public final CancellableRequest cancelToken = new CancellableRequest();

    public ImageLoadTask(ImageView view, ChartRequest request) {
        this.viewRef = new WeakReference<>(view);
        this.request = request;
        // Marks this task as the view's current loader; onPostExecute compares against this tag.
        view.setTag(R.id.tag_loader, this);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return (Bitmap) HttpClient.runWithContext(cancelToken, () -> download(params));
    }

    // A failed download, or an image too large to decode, yields no image; a task cancelled
    // meanwhile returns null instead of a decoded image.
    private Bitmap download(String[] urls) {
        // Only the first URL is used; a task cancelled before it starts makes no request.
        if (urls == null || urls.length == 0 || isCancelled()) return null;
        try {
            // The first argument, 4194304 bytes, equals the size limit above which decodeSampled
            // rejects input.
            byte[] data = HttpClient.postForm(4194304, 15000, urls[0]);
            return isCancelled() ? null : decodeSampled(data);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView view = viewRef.get();
        // The tag comparison discards the result of a task that a newer task for the same view has
        // replaced.
        if (!isCancelled() && view != null && view.getTag(R.id.tag_loader) == this) {
            // On failure the view keeps its current image.
            if (result != null) {
                view.setImageBitmap(result);
            }

            if (request != null) {
                final boolean success = result != null;
                final ChartRequest chartRequest = request;
                final ForecastChartsFragment fragment = (ForecastChartsFragment) chartRequest.target;
                // Acts only while the fragment is attached and its root view is still the one
                // stored in the request, so a recreated fragment view is left alone.
                if (fragment.isAdded() && fragment.getView() == chartRequest.argument) {
                    final ImageView target = (ImageView) chartRequest.extra;
                    final Context context = fragment.requireContext();
                    final String description = fragment.getString(success ? R.string.chart_loaded_content_description : R.string.chart_unavailable_content_description);
                    target.setContentDescription(description);
                    // The alert icon replaces only a non-bitmap drawable, so a chart loaded
                    // earlier stays visible after a failed reload.
                    if (!success && !(target.getDrawable() instanceof BitmapDrawable)) {
                        target.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert));
                    }
                    // needsRefresh works as a once flag: the toast appears for the first failure
                    // and not again until the flag is cleared elsewhere.
                    if (!success && !fragment.needsRefresh) {
                        fragment.needsRefresh = true;
                        Toast.makeText(context, R.string.chart_unavailable_content_description, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Clearing the tag drops the view's reference to this finished task.
            view.setTag(R.id.tag_loader, null);
        }

        request = null;
    }

    @Override
    protected void onCancelled(Bitmap result) {
        request = null;
        if (result != null) {
            // A bitmap decoded before the cancellation took effect will never be displayed, so its
            // memory is freed now.
            result.recycle();
        }
    }

    // Rejects oversized input and halves the sample size until both sides fit 1280 px.
    public static Bitmap decodeSampled(byte[] bytes) {
        if (bytes.length == 0 || bytes.length > 4194304) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads width and height without allocating pixels; data that cannot
        // be decoded leaves them non-positive.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Images with more than 30000 px on a side are rejected before any pixel memory is
        // allocated.
        if (bounds.outWidth > 30000 || bounds.outHeight > 30000) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles until both scaled sides fit; for example, 4000×3000 goes 1 → 2 (2000 still >
        // 1280) → 4 (1000×750), so it decodes at about 1000×750.
        while (bounds.outWidth / options.inSampleSize > 1280
                || bounds.outHeight / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
