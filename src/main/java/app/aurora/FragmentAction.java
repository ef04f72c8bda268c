/*
 * Runnable that performs one of two actions on a KpForecastFragment, chosen by kind. Kind 0
 * reloads the forecast with reload(true); any other kind starts the activity intent that
 * PaywallTracking.intentFor builds for long_forecast and 27_day_forecast. run needs an attached
 * fragment, or requireContext throws.
 */
package app.aurora;

import android.content.Intent;

import java.util.concurrent.ExecutorService;

public final class FragmentAction
        implements Runnable {
    public final int kind;
    public final KpForecastFragment fragment;

    public FragmentAction(KpForecastFragment kpForecastFragment, int i) {
        this.kind = i;
        this.fragment = kpForecastFragment;
    }

    @Override
    public final void run() {
        KpForecastFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.reload(true);
                return;
            default:
                ExecutorService execService = KpForecastFragment.fetchPool;
                Intent intent = PaywallTracking.intentFor(fragment.requireContext(), "long_forecast", "27_day_forecast");
                fragment.startActivity(intent);
        }
    }
}
