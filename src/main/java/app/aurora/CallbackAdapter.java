/*
 * Bundles four callback roles in one class; the target and id given to the constructor decide
 * which interface method is used and what the target is cast to. Most roles compare id with the
 * target's current request or generation number and drop stale replies; the rating role passes it
 * on to showThankYou instead. compute fetches a forecast and hands the result back through the
 * dialog's handler.
 */
package app.aurora;

import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.welvabex.auroraalerts.R;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import java.util.concurrent.ExecutorService;

public final class CallbackAdapter implements FailureListener, ResultTask, ResultCallback, Runnable {
    public final int kind;
    public final Object target;
    public final int id;

    public CallbackAdapter(int id, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.id = id;
    }

    @Override
    public void onResult(Object result) {
        int i = this.id;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                Boolean sent = (Boolean) result;
                RatingDialogFragment fragment = (RatingDialogFragment) target;
                // Replies that arrive after the fragment is detached are ignored. A true result
                // shows the thank-you state stamped with the current time; false resets the
                // dialog.
                if (fragment.isAdded()) {
                    if (sent) {
                        fragment.showThankYou(i, System.currentTimeMillis());
                        return;
                    } else {
                        fragment.resetState();
                        return;
                    }
                }
                return;
            default:
                LocationQuota quota = (LocationQuota) result;
                AlertsFragment alertsFragment = (AlertsFragment) target;
                // The requestId check discards quota replies from an earlier request that arrive
                // late.
                if (alertsFragment.isAdded() && alertsFragment.getView() != null && i == alertsFragment.requestId) {
                    TextView tv = (TextView) alertsFragment.getView().findViewById(R.id.myLocationTxt);
                    if (quota == null) {
                        tv.setText(R.string.myLocation);
                        return;
                    }
                    boolean gpsAdded = quota.gpsAllowed;
                    int count = quota.savedCount;
                    // With GPS allowed the label shows the saved count as a plural; otherwise it
                    // shows the count against quota.freeLimit.
                    tv.setText(gpsAdded ? alertsFragment.getResources().getQuantityString(R.plurals.myLocationRegistered, count, Integer.valueOf(count)) : alertsFragment.getString(R.string.myLocationLimit, Integer.valueOf(count), Integer.valueOf(quota.freeLimit)));
                    if (gpsAdded) {
                        long deltaMillis = quota.revision;
                        // Long.MAX_VALUE means no refresh is scheduled; other values become a
                        // delay in milliseconds raised to at least 1, so 0 or a negative value
                        // reruns refreshRunnable after 1 ms.
                        if (deltaMillis != Long.MAX_VALUE) {
                            Handler handler = alertsFragment.handler;
                            long delay = Math.max(1L, deltaMillis);
                            handler.postDelayed(alertsFragment.refreshRunnable, delay);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Kind 2: the main-thread reply to a HourlyForecastController fetch (BackgroundTask4), id being
     * the request number it was started with. Only the current request ends the fetching state.
     */
    @Override
    public void run() {
        HourlyForecastController controller = (HourlyForecastController) this.target;
        if (this.id == controller.requestId) {
            controller.fetching = false;
            controller.render();
        }
    }

    @Override
    public void onResult(int code, String responseBody) {
        AuroraFragment fragment = (AuroraFragment) this.target;
        // Only the latest refresh generation is delivered; older responses are dropped.
        if (this.id == fragment.refreshGeneration) {
            fragment.onResult(code, responseBody);
        }
    }

    @Override
    public Object compute() {
        ExecutorService pool = ForecastTrendDialog.loadPool;
        ForecastTrendDialog dialog = (ForecastTrendDialog) this.target;
        int requestId = this.id;
        SpaceWeatherSeries result = null;
        try {
            // Any exception or OutOfMemoryError leaves result null, and null is still posted so
            // the dialog learns the fetch ended.
            result = ForecastClient.DEFAULT.fetchForecast(dialog.solarMode);
        } catch (Exception | OutOfMemoryError e) {
        }
        // The result is posted to the dialog's handler, tagged with the request id the fetch was
        // started with.
        dialog.handler.post(new DispatchRunnable(dialog, requestId, 6, result));
        return null;
    }
}
