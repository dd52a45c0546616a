/*
 * Thin extensions that forward to ConnectivityManager and NetworkCapabilities members. Inside each
 * body the call resolves to the platform member, because members take precedence over extensions.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

fun ConnectivityManager.getNetworkCapabilities(network: Network?): NetworkCapabilities? {
    return getNetworkCapabilities(network)
}

fun NetworkCapabilities.hasCapability(capability: Int): Boolean {
    return hasCapability(capability)
}

fun ConnectivityManager.unregisterCallback(callback: ConnectivityManager.NetworkCallback) {
    return unregisterNetworkCallback(callback)
}
