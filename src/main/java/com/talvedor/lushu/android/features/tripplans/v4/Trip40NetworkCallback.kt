/*
 * Connectivity callback that asks routing to recover when a network becomes available or gains
 * validated capability. Each trigger launches recoverNetwork in the given scope rather than
 * running it inside the callback. Recovery may therefore run several times for one network.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class Trip40NetworkCallback(
    private val scope: CoroutineScope,
    private val liveSession: Trip40LiveSession?,
    private val networkRouting: Trip40Routing,
) : ConnectivityManager.NetworkCallback() {
    private fun recover() {
        scope.launch { recoverNetwork(liveSession, networkRouting) }
    }

    override fun onAvailable(network: Network) {
        recover()
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Capability changes that lack validation are ignored.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) recover()
    }
}
