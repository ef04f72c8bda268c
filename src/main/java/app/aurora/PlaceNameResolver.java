/*
 * Finds a place name for coordinates in two tries. The first runs a ReverseGeocodeTask2 on a
 * one-thread pool and waits at most 5 s for it. The second calls ReverseGeocoder.lookupLocality()
 * on the calling thread. A null result, or one that LocationText.isPlaceholder flags, is
 * discarded. The method returns null when neither try gives a name, and at once when the wait is
 * interrupted.
 */
package app.aurora;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;


import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PlaceNameResolver {
    /**
     * No core threads, at most one, and a SynchronousQueue. A submit while that thread is busy is
     * refused with RejectedExecutionException, caught below, and the lookup goes straight to the
     * fallback. An idle thread ends after 30 s.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue(), new NamedThreadFactory(3));

    public static String lookupPlaceName(double latitude, double longitude, Context context, Locale locale) {
        Context applicationContext = context.getApplicationContext();
        ReverseGeocoder reverseGeocoder = new ReverseGeocoder(latitude, longitude, applicationContext, locale);
        ReverseGeocodeTask2 geocodeCallable = new ReverseGeocodeTask2(latitude, longitude, applicationContext, locale);
        String placeName = null;
        try {
            Future future = executor.submit(geocodeCallable);
            try {
                String result = (String) future.get(5L, TimeUnit.SECONDS);
                if (result == null || LocationText.isPlaceholder(result)) {
                    result = null;
                }
                if (result != null) {
                    return result;
                }
            } finally {
                // Always cancels with interruption, so a lookup still running after the 5 s wait
                // frees the single thread.
                future.cancel(true);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and skips the fallback.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
        }
        // The fallback is skipped when the thread was interrupted.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                // lookupLocality() may throw InterruptedException without declaring it.
                if (false) {
                    throw (InterruptedException) null;
                }
                String result = reverseGeocoder.lookupLocality();
                if (result != null && !LocationText.isPlaceholder(result)) {
                    placeName = result;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
            }
        }
        return placeName;
    }

    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // On API 24 and later the first configured locale is used; earlier versions have only the
        // single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
