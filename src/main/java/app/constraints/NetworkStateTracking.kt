/*
 * Builds a NetworkState snapshot from ConnectivityManager. The legacy active NetworkInfo supplies
 * the connected and roaming flags. The capabilities of the active network supply the validated
 * flag. A missing active network yields a disconnected, unvalidated, roaming-false result.
 */
package app.constraints

import app.connectivity.NetworkState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import app.logging.Logger

object NetworkStateTracking {
    val TAG = Logger.tagWithPrefix("NetworkStateTracker")

    /** Reads whether the active network is connected, validated, metered and not roaming. */
    fun getNetworkState(connectivityManager: ConnectivityManager): NetworkState {
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // With no active network info, this is false rather than an error.
        val isConnected = networkInfo != null && networkInfo.isConnected
        var isValidated = false
        // getNetworkCapabilities can throw SecurityException. In that case isValidated stays false
        // and the error is only logged.
        try {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            isValidated =
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: SecurityException) {
            Logger.get()
                .error(
                    TAG,
                    "Unable to validate active network",
                    e
                )
        }
        // The not-roaming flag is true only when network info exists. With no active network it is
        // false, so it cannot be read as "on home network".
        return NetworkState(
            isConnected,
            isValidated,
            connectivityManager.isActiveNetworkMetered,
            (networkInfo != null) && !networkInfo.isRoaming
        )
    }
}
