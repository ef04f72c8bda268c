/*
 * Keeps aurora oval images and the metadata that names them in an "aurora-oval" directory, written
 * through AtomicFile so that readers see whole files. loadLatest chooses between the stored
 * metadata.json and a fresh fetch from the mirrors. Either way it passes the metadata to
 * loadCached, which parses it and gets the image through loadOval, from disk or the network. Image
 * loads for the same key are serialized on one of 16 lock objects, and each file read is bounded
 * by a byte cap.
 */
package app.aurora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;


/// Disk cache for aurora oval images and their metadata.
public final class OvalCache {
    public final File cacheDir;

    public OvalCache(File base) {
        cacheDir = new File(base, "aurora-oval");
        cacheDir.mkdirs();
    }

    public static final Object LOCK = new Object();
    /**
     * These are lock stripes chosen by key hash. The & Integer.MAX_VALUE clears the sign bit so
     * the index is not negative; for example, hash -7 becomes 2147483641, which picks stripe 9.
     */
    public static final Object[] locks = new Object[16];

    static {
        for(int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
    }
    public static Bitmap decodeWebp(byte[] bytes) throws IOException {
        // WebP files start with "RIFF" at 0-3 and "WEBP" at 8-11.
        if(bytes.length < 12
            || bytes[0] != 'R' || bytes[1] != 'I' || bytes[2] != 'F' || bytes[3] != 'F'
            || bytes[8] != 'W' || bytes[9] != 'E' || bytes[10] != 'B' || bytes[11] != 'P') {
            throw new IOException("Expected WebP");
        }

        BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels, so images that are
        // not 2048×2048 are rejected cheaply.
        decodeOpt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOpt);
        if(decodeOpt.outWidth != 2048 || decodeOpt.outHeight != 2048) {
            throw new IOException("Invalid image size");
        }
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // decodeByteArray returns null instead of throwing when the data can't be decoded.
        if(result == null) {
            throw new IOException("Invalid image");
        } else {
            return result;
        }
    }


    public static byte[] readCapped(File file, int cap) throws IOException {
        // File length is checked up front, and the running total is checked again while reading,
        // since the file can change between the two.
        if(file.length() > cap) {
            throw new IOException("Cache too large");
        }
        try(InputStream in = new AtomicFile(file).openRead();
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] temp = new byte[8192];
            while(true) {
                int len = in.read(temp);
                if(len == -1) {
                    break;
                }
                if(out.size() + len > cap) {
                    throw new IOException("Cache too large");
                }
                out.write(temp, 0, len);
            }
            return out.toByteArray();
        }
    }
    /**
     * Writing is best effort: an IOException is swallowed, and failWrite drops the partial write
     * so the previous file stays intact.
     */
    public static void writeAtomic(File file, byte[] bytes) {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(bytes);
            atomic.finishWrite(out);
        } catch(IOException e) {
            if(out != null) {
                atomic.failWrite(out);
            }
        }
    }

    public final Bitmap loadOval(LabeledValue candidate, boolean cachedOnly) throws IOException, InterruptedException {
        // Locking on the key's stripe makes a concurrent request for the same image wait for the
        // first download and then find it on disk.
        synchronized(locks[(candidate.value.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            File file = new File(cacheDir, "oval-" + candidate.value + ".webp");
            try {
                // Any failure reading or decoding the cached file (missing, over 8 MiB, wrong
                // format or size) falls through to the download.
                return decodeWebp(readCapped(file, 8388608));
            } catch(Exception ignored) {
            }
            if(cachedOnly) { // Only the cached image may be used here.
                throw new IOException("Cached image unavailable");
            }
            // Checked before any network use, so a cancelled caller stops without downloading.
            if(Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            return (Bitmap) AppUtils.fetchFromMirrors(candidate.label, url -> {
                try {
                    // The image is decoded before anything is written, so a bad download never
                    // replaces a cached file.
                    byte[] data = HttpClient.postForm(8388608, 15000, url);
                    Bitmap bitmap = decodeWebp(data);
                    writeAtomic(file, data);
                    return bitmap;
                } catch(IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
    public final OvalResult loadCached(String metadata, boolean cachedOnly) throws IOException, InterruptedException, URISyntaxException, JSONException {
        ForecastOverlay parsed = ForecastOverlay.parse(metadata);
        Bitmap bitmap = loadOval(
            new LabeledValue((String) parsed.overlayUrl, (String) parsed.timestamp, parsed.fetchedAt),
            cachedOnly
        );
        return new OvalResult(bitmap, parsed, cachedOnly);
    }

    public final OvalResult loadLatest(boolean cachedOnly) throws Exception {
        JSONObject stored = null;
        try {
            stored = new JSONObject(new String(readCapped(new File(cacheDir, "metadata.json"), 65536), StandardCharsets.UTF_8));
        } catch(Exception ignored) {
        }
        // Stored metadata is reused only when it was saved under the same AppUtils.preferApiHost
        // setting.
        if(!cachedOnly && stored != null && stored.optBoolean("mirrorFirst", false) == AppUtils.preferApiHost) {
            long storedAt = stored.optLong("fetchedAt");
            long now = System.currentTimeMillis();
            // Fresh means saved less than 900000 ms (15 minutes) ago, with the clock not behind
            // the save time. Metadata saved 10 minutes ago is reused; metadata saved 20 minutes
            // ago is fetched again.
            if(storedAt > 0 && now >= storedAt && now - storedAt < 900000L) {
                try {
                    return loadCached(stored.getString("metadata"), false);
                } catch(Exception ignored) {
                }
            }
        }
        // With cachedOnly, the fresh-cache shortcut is skipped, and the stored metadata and its
        // image are deleted before the fetch. The image is deleted under the same stripe lock that
        // loadOval uses.
        if(cachedOnly) {
            new AtomicFile(new File(cacheDir, "metadata.json")).delete();

            if(stored != null) {
                try {
                    ForecastOverlay parsed = ForecastOverlay.parse(stored.getString("metadata"));
                    synchronized(locks[(((String) parsed.timestamp).hashCode() & Integer.MAX_VALUE) % locks.length]) {
                        new AtomicFile(new File(cacheDir, "oval-" + parsed.timestamp + ".webp")).delete();
                    }
                } catch(Exception ignored) {
                }
            }
        }

        try {
            return (OvalResult) AppUtils.fetchFromMirrors(
                "https://admin.mirror-host.example/aurora-api/latest.php",
                url -> {
                    try {
                        String metadata = new String(HttpClient.postForm(65536, 15000, url), StandardCharsets.UTF_8);
                        // Metadata is parsed (and its image loaded) before it is cached, so text
                        // that fails to parse is never written to metadata.json.
                        OvalResult result = loadCached(metadata, false);
                        // The stored entry keeps the raw metadata, the fetch time for the
                        // freshness check, and the host preference it was fetched under.
                        JSONObject entry = new JSONObject().put("fetchedAt", System.currentTimeMillis())
                            .put("metadata", metadata).put("mirrorFirst", AppUtils.preferApiHost);
                        writeAtomic(new File(cacheDir, "metadata.json"), entry.toString().getBytes(StandardCharsets.UTF_8));
                        return result;
                    } catch(IOException e) {
                        throw new UncheckedIOException(e);
                    } catch(Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            );
        } catch(Exception e) {
            // If the mirror fetch fails, the stored metadata is tried again with cachedOnly, so
            // only the disk image is used. If that also fails, the fetch's exception is rethrown.
            if(stored != null) {
                try {
                    return loadCached(stored.getString("metadata"), true);
                } catch(Exception ignored) {
                }
            }

            throw e;
        }
    }

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean busy = new AtomicBoolean();
}
