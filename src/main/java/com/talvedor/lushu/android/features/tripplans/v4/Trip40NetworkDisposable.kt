/*
 * Cleans up when its Compose effect is disposed: unregisters the network callback if a
 * connectivity manager exists, swallowing any failure so routing is still closed afterwards.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class Trip40NetworkDisposable(
    private val scope: DisposableEffectScope,
    private val routing: Trip40Routing,
    private val manager: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { manager?.unregisterNetworkCallback(callback) }
        routing.close()
    }
}
