/*
 * Caches decoded pairs of frame crops for a URL key, both in an access-ordered memory map bounded
 * by bytes and entry count and as JPEG files on disk named by a SHA-256 of the URL. request serves
 * memory hits on the main thread and otherwise merges every caller for a key into one RefreshTask
 * in pendingTasks. Tasks with priority 0 run on a single-thread executor, and the others wait in
 * the shared queue of a two-thread pool, where they can be reordered or removed before they start.
 * Memory pressure callbacks empty the memory map and cancel the lower-priority requests; the
 * FrameCache monitor guards the maps and counters.
 */
package app.aurora;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import app.constraints.TaskRunnable;
import app.dispatch.DispatchRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FrameCache implements ComponentCallbacks2 {
    public final File cacheDir;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Access order means iteration starts with the least recently used entry, which putEntry
     * relies on for eviction.
     */
    public final LinkedHashMap memoryCache = new LinkedHashMap<>(16, 0.75f, true);
    public final HashMap pendingTasks = new HashMap<>();
    /**
     * Kept as a field so cancel and request can remove or reorder tasks that have not started yet.
     */
    public final LinkedBlockingDeque queue = new LinkedBlockingDeque();
    public final ThreadPoolExecutor fetchExecutor = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, this.queue, new NamedThreadFactory(0));
    public final ExecutorService immediateExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Sum of getAllocationByteCount for both bitmaps of every entry in memoryCache.
     */
    public long cacheBytes;
    public int writeCount;
    public static FrameCache instance;

    public FrameCache(File file) {
        this.cacheDir = file;
    }

    /**
     * Reads the disk copy when one exists, otherwise downloads, decodes and saves it; the bytes
     * are decoded before saving, so data that fails decodeFrame never reaches disk.
     */
    public static BitmapPair loadOrFetch(FrameCache frameCache, String str, CancellableRequest request) throws IOException, InterruptedException, URISyntaxException, NoSuchAlgorithmException {
        AuroraWidgetHelper.validateFrameUrl(str);
        // The cache file is named after the SHA-256 hex digest of the key.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"))) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        File file = new File(frameCache.cacheDir, String.valueOf(new StringBuilder().append(hex.toString()).append(".jpg")));
        // The .bak check covers a backup left by an interrupted AtomicFile write, since readFully
        // restores from it.
        if (file.exists() || new File(new StringBuilder().append(file).append(".bak").toString()).exists()) {
            try {
                BitmapPair bitmap = FrameCache.decodeFrame(new AtomicFile(file).readFully());
                // Touching the modification time marks the file as recently used.
                file.setLastModified(System.currentTimeMillis());
                return bitmap;
            } catch (Exception e) {
                // Any read or decode failure deletes the file and falls through to the network.
                new AtomicFile(file).delete();
            }
        }
        if (request.isCancelled()) {
            throw new InterruptedIOException("Cancelled");
        }
        byte[] bArr = ClientHolder.cache.fetchBytes(str, true, request);
        BitmapPair bitmap = FrameCache.decodeFrame(bArr);
        if (frameCache.cacheDir.isDirectory() || frameCache.cacheDir.mkdirs()) {
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = atomicFile.startWrite();
                fileOutputStream.write(bArr);
                atomicFile.finishWrite(fileOutputStream);
                synchronized (frameCache) {
                    int i = frameCache.writeCount + 1;
                    frameCache.writeCount = i;
                    // Every 16th successful write schedules a DispatchRunnable on the single write
                    // thread, so those tasks never run concurrently.
                    if (i % 16 == 0) {
                        frameCache.writeExecutor.execute(new DispatchRunnable(frameCache, 8));
                    }
                }
            } catch (Exception e2) {
                // A failed write is dropped and the decoded frame is still returned.
                if (fileOutputStream != null) {
                    atomicFile.failWrite(fileOutputStream);
                }
            }
        }
        return bitmap;
    }

    /**
     * Replacing a key first subtracts the old pair's bytes so cacheBytes stays exact.
     */
    public static void putEntry(FrameCache frameCache, String str, BitmapPair bitmap) {
        synchronized (frameCache) {
            BitmapPair previous = (BitmapPair) frameCache.memoryCache.put(str, bitmap);
            if (previous != null) {
                frameCache.cacheBytes -= (long) previous.first.getAllocationByteCount() + previous.second.getAllocationByteCount();
            }
            frameCache.cacheBytes += (long) bitmap.first.getAllocationByteCount() + bitmap.second.getAllocationByteCount();
            // Evict least recently used entries while over the byte or entry limit.
            Iterator it = frameCache.memoryCache.entrySet().iterator();
            // The limits are 56623104 bytes (54 MiB) and 256 entries; the new entry is most
            // recent, so older entries are evicted first.
            while (it.hasNext() && (frameCache.cacheBytes > 56623104L || frameCache.memoryCache.size() > 256)) {
                BitmapPair evicted = (BitmapPair) ((Map.Entry) it.next()).getValue();
                frameCache.cacheBytes -= (long) evicted.first.getAllocationByteCount() + evicted.second.getAllocationByteCount();
                it.remove();
            }
        }
    }

    /**
     * Rejects data of 4 MiB or more or that lacks the JPEG start and end markers, and rejects
     * images whose size or aspect ratio is outside the accepted range, throwing IOException in
     * each case.
     */
    public static BitmapPair decodeFrame(byte[] data) throws IOException {
        // A complete JPEG starts with the SOI marker and ends with the EOI marker.
        if (data != null && data.length >= 4 && data.length < 4194304 && (data[0] & 255) == 255
                && (data[1] & 255) == 216 && (data[data.length - 2] & 255) == 255 && (data[data.length - 1] & 255) == 217) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Only accept the expected frame size range with a 1.6 aspect ratio.
            if (bounds.outWidth >= 480 && bounds.outHeight >= 300 && bounds.outWidth <= 4096 && bounds.outHeight <= 2560
                    && !(Math.abs((double) bounds.outWidth / (double) bounds.outHeight - 1.6) >= 0.02)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                int sampleSize = 1;
                // The sample size doubles until the longer side is at most 480 px: for 1600x1000
                // it goes 1, 2, 4, decoding about 400x250.
                while ((double) Math.max(bounds.outWidth, bounds.outHeight) / (double) sampleSize > 480.0) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (decoded == null) {
                    throw new IOException("JPEG decode");
                }
                try {
                    return new BitmapPair(FrameCache.cropRegion(decoded, 0.085, 0.44), FrameCache.cropRegion(decoded, 0.535, 0.43));
                } finally {
                    // The crops are separate bitmaps, so the full decode is recycled even when
                    // cropping throws.
                    decoded.recycle();
                }
            }
            throw new IOException("Changed NOAA frame format");
        }
        throw new IOException("Invalid JPEG");
    }

    /**
     * Copies the left 52% of the width between d2 and d2+d3 of the height; for 400x250 with 0.085
     * and 0.44 the rectangle is 0..208 by 21..132.
     */
    public static Bitmap cropRegion(Bitmap bitmap, double d2, double d3) {
        Rect rect = new Rect(Math.max(0, (int) Math.floor(0.0 * (double) bitmap.getWidth())), Math.max(0, (int) Math.floor(d2 * (double) bitmap.getHeight())), Math.min(bitmap.getWidth(), (int) Math.ceil(0.52 * (double) bitmap.getWidth())), Math.min(bitmap.getHeight(), (int) Math.ceil((d2 + d3) * (double) bitmap.getHeight())));
        Bitmap createBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // Paint flag 2 is FILTER_BITMAP_FLAG, which smooths the scaled copy.
        new Canvas(createBitmap).drawBitmap(bitmap, rect, new Rect(0, 0, createBitmap.getWidth(), createBitmap.getHeight()), new Paint(2));
        return createBitmap;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public final void onLowMemory() {
        this.clearAll();
    }

    @Override
    public final void onTrimMemory(int n) {
        // Level 10, TRIM_MEMORY_RUNNING_LOW, and every higher level clear the cache.
        if (n >= 10) {
            this.clearAll();
        }
    }

    /**
     * Removes one item key from every task; a task left with no entries is dequeued if it has not
     * started, or else flagged for retry and has its throttle cancelled, staying in pendingTasks.
     */
    public final synchronized void cancel(String string) {
        Iterator iterator = this.pendingTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            RefreshTask refreshTask = (RefreshTask) ((Map.Entry) iterator.next()).getValue();
            refreshTask.entries.remove(string);
            if (!refreshTask.entries.isEmpty()) continue;
            if (!refreshTask.running) {
                this.queue.remove(refreshTask);
                iterator.remove();
                continue;
            }
            refreshTask.retry = true;
            refreshTask.throttle.cancel();
        }
    }

    public final synchronized void clearAll() {
        this.memoryCache.clear();
        this.cacheBytes = 0;
        // Keys are collected first because cancel removes entries from pendingTasks, which would
        // break this iteration; only entries with an index above 0 are cancelled, so priority-0
        // requests survive.
        HashSet<String> keys = new HashSet<>();
        Iterator iterator = this.pendingTasks.values().iterator();
        while (iterator.hasNext()) {
            for (Object item : ((RefreshTask) iterator.next()).entries.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((ItemRef) entry.getValue()).index <= 0) continue;
                keys.add((String) entry.getKey());
            }
        }
        for (String key : keys) {
            this.cancel(key);
        }
    }

    /**
     * string is the frame key, string2 the caller's item key and n its priority, where 0 is the
     * most urgent.
     */
    public final void request(String string, String string2, int n, ItemData itemCallback) {
        BitmapPair bitmap;
        synchronized (this) {
            bitmap = (BitmapPair) this.memoryCache.get(string);
            if (bitmap == null) {
                RefreshTask refreshTask = (RefreshTask) this.pendingTasks.get(string);
                boolean bl = refreshTask == null;
                if (bl) {
                    refreshTask = new RefreshTask(this, string);
                    this.pendingTasks.put(string, refreshTask);
                }
                refreshTask.entries.put(string2, new ItemRef(itemCallback, n));
                if (bl) {
                    boolean bl3 = n == 0;
                    refreshTask.immediate = bl3;
                    if (refreshTask.immediate) {
                        this.immediateExecutor.execute(refreshTask);
                    } else {
                        this.fetchExecutor.execute(refreshTask);
                    }
                } else if (!refreshTask.running && n == 0 && !refreshTask.immediate && this.queue.remove(refreshTask)) {
                    refreshTask.immediate = true;
                    this.immediateExecutor.execute(refreshTask);
                } else if (!refreshTask.running && n == 1 && !refreshTask.immediate && this.queue.remove(refreshTask)) {
                    // Priority 1 moves a queued task to the front of the shared queue.
                    this.queue.offerFirst(refreshTask);
                }
                return;
            }
        }
        if (itemCallback == null) return;
        // Memory hits reach the callback on the main thread, directly when already there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            itemCallback.onLoaded(bitmap);
            return;
        }
        this.mainHandler.post(new TaskRunnable(10, itemCallback, bitmap));
    }
}
