/*
 * Exposes the active network as an extension on ConnectivityManager.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network

fun ConnectivityManager.getActiveNetwork(): Network? {
    return getActiveNetwork()
}
