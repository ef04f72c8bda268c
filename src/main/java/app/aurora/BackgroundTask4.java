/*
 * Runs one blocking load and posts its result to a main-thread handler, with the job chosen by
 * kind. Kind 0 loads the default forecast overlay for an HourlyForecastController and then posts a
 * CallbackAdapter with value. Any other kind fetches solar wind data for the current time for an
 * AuroraFragment and posts a DispatchRunnable carrying the result. The flag is passed to the load
 * in both cases.
 */
package app.aurora;

import java.util.concurrent.ExecutorService;

import app.dispatch.HttpClient;
import app.prefs.MultiRoleHolder;

public final class BackgroundTask4 implements Runnable {

    public final Object target;
    public final boolean flag;
    public final int value;

    public BackgroundTask4(Object target, boolean flag, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.value = value;
    }

    public final int kind;

    @Override
    public final void run() {
        int v = this.value;
        Object t = this.target;
        boolean f = this.flag;
        switch (kind) {
            case 0: {
                ForecastOverlay overlay = ForecastOverlay.DEFAULT;
                HourlyForecastController controller = (HourlyForecastController) t;
                // Load failures are swallowed, so the callback is posted in every case.
                try {
                    overlay.load(f);
                } catch (Exception ignored) {
                }
                controller.mainHandler.post(new CallbackAdapter(v, 2, controller));
                return;
            }
            default: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                AuroraFragment pd = (AuroraFragment) t;
                ParamsPair params = null;
                // params stays null if the fetch throws or runs out of memory, and the dispatched
                // task then receives null.
                try {
                    HttpClient cl = new HttpClient(23);
                    MultiRoleHolder enHelper = new MultiRoleHolder(cl, 15);
                    params = enHelper.fetchSolarWindData(System.currentTimeMillis(), f);
                } catch (Exception | OutOfMemoryError ignored) {
                }
                pd.mainHandler.post(new DispatchRunnable(pd, v, 5, params));
                return;
            }
        }
    }
}
