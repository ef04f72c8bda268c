package app.aurora;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture AppBackground.decodeBitmap reads twice (bounds, then pixels): kind 0 is the stored
 * background file (path in "app_background_image"), kind 1 a content Uri the user picked.
 */
public final class ImageSource {
    public final int kind;
    public final Context context;
    public final Object source;

    public ImageSource(int kind, Context context, Object source) {
        this.kind = kind;
        this.context = context;
        this.source = source;
    }

    public InputStream openStream() throws IOException {
        if (kind == 1) {
            InputStream in = context.getContentResolver().openInputStream((Uri) source);
            if (in == null) throw new FileNotFoundException(String.valueOf(source));
            return in;
        }
        return new FileInputStream((String) source);
    }
}
