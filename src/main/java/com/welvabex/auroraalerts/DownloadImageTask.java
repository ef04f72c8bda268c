package com.welvabex.auroraalerts;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.aurora.HttpClient;
import app.aurora.ImageLoadTask;

import java.lang.ref.WeakReference;

/** Loads the image at execute(url) through the app's HTTP layer into the view; a failure leaves the view as it was. */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> viewRef;

    public DownloadImageTask(ImageView view) {
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            return ImageLoadTask.decodeSampled(HttpClient.postForm(4194304, 15000, urls[0]));
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView view = viewRef.get();
        if (result != null && view != null) view.setImageBitmap(result);
    }
}
