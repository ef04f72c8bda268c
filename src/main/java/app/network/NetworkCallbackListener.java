package app.network;

import android.net.ConnectivityManager;
import android.net.Network;

import app.aurora.AnalyticsManager;
import app.aurora.EventClient;
import app.aurora.WorkScheduler;

/**
 * AnalyticsManager's network callback (kind 2): when a network comes back, queued analytics
 * events get an upload.
 */
public final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
    public final AnalyticsManager manager;
    public final int kind;

    public NetworkCallbackListener(AnalyticsManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void onAvailable(Network network) {
        if (!AnalyticsManager.isEnabled() || WorkScheduler.schedulerWarned.get()) return;
        try {
            new EventClient(manager, 1).run();
        } catch (RuntimeException e) {
            WorkScheduler.logSchedulerUnavailable();
        }
    }
}
