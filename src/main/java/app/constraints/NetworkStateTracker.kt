/*
 * Reports the device's network state from connectivity broadcasts. The base tracker is given the
 * filter for the connectivity action and handles registration. Each matching broadcast triggers a
 * fresh read through NetworkStateTracking, and the result is passed to updateState. readState uses
 * the same read to get a current value without waiting for a broadcast.
 */
package app.constraints

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.connectivity.NetworkState
import app.rating.ReviewState
import app.logging.Logger

/**
 * Tracks the device's network state through connectivity broadcasts.
 */
class NetworkStateTracker(context: Context, taskExecutor: ReviewState) :
    BroadcastReceiverTracker<NetworkState>(context, taskExecutor) {
    /**
     * Obtained from appContext, so this holder keeps no reference to a shorter-lived context.
     */
    val connectivityManager = appContext.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    override fun getIntentFilter(): IntentFilter {
        return IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    }

    /**
     * Broadcasts with a null or different action are ignored. The state is re-read from the
     * manager, not taken from the intent's extras.
     */
    override fun onBroadcastReceived(intent: Intent) {
        if (intent.action == null ||
            intent.action != ConnectivityManager.CONNECTIVITY_ACTION
        ) {
            return
        }
        Logger.get().debug(NetworkStateTracking.TAG, "Network broadcast received")
        updateState(NetworkStateTracking.getNetworkState(connectivityManager))
    }

    override fun readState(): NetworkState {
        return NetworkStateTracking.getNetworkState(connectivityManager)
    }
}
