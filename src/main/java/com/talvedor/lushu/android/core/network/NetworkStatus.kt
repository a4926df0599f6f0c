/*
 * Reports whether the device has a usable internet connection, both as Compose state and as a
 * one-shot Context check. The composable seeds its state with a synchronous check, then registers
 * a ConnectivityManager callback whose events each rerun the full check on the main executor, and
 * it unregisters when the effect is disposed. "Usable" means the active network has INTERNET and,
 * from API 28, is not suspended; when the active network is a VPN, some non-VPN network must also
 * be usable. The small predicates at the end take plain booleans and an SDK level rather than
 * framework objects.
 */
package com.talvedor.lushu.android.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun rememberNetworkAvailable(): Boolean {
    val context = LocalContext.current
    val connectivityManager = remember(context) {
        context.getSystemService(ConnectivityManager::class.java)
    }
    val available = remember(connectivityManager) {
        mutableStateOf(connectivityManager?.hasUsableInternetNetwork() == true)
    }

    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each event ignores the network it is given and re-evaluates from the active network.
            override fun onAvailable(network: Network) = update()
            override fun onLost(network: Network) = update()
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) = update()

            private fun update() {
                // Callbacks arrive off the main thread, so the state write is posted to the main
                // executor.
                ContextCompat.getMainExecutor(context).execute {
                    available.value = connectivityManager?.hasUsableInternetNetwork() == true
                }
            }
        }
        // NetworkRequest.Builder includes NOT_VPN by default; removing it lets VPN networks
        // trigger the callback too.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Any registration exception is swallowed, which leaves the seeded value unchanged.
        runCatching { connectivityManager?.registerNetworkCallback(request, callback) }
        onDispose {
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
    }

    return available.value
}

/**
 * An exception yields true (treated as online), but a missing ConnectivityManager yields false.
 */
fun Context.hasUsableInternetNetwork(): Boolean =
    runCatching {
        getSystemService(ConnectivityManager::class.java)?.hasUsableInternetNetwork() == true
    }.getOrDefault(true)

private fun ConnectivityManager.hasUsableInternetNetwork(): Boolean {
    // Null capabilities, for example when there is no active network, count as offline.
    val activeCapabilities = getNetworkCapabilities(activeNetwork) ?: return false
    val activeUsable = activeCapabilities.usableNetwork()
    if (!activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        return activeUsable
    }

    // For example, an active VPN plus a usable Wi-Fi gives true, while a VPN whose only other
    // networks are VPNs gives false.
    val hasUnderlyingNetwork = allNetworks.any { network ->
        val capabilities = getNetworkCapabilities(network) ?: return@any false
        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            capabilities.usableNetwork()
    }
    return vpnUplinkAvailable(
        isVpn = true,
        physicalInternetAvailable = hasUnderlyingNetwork,
    ) && activeUsable
}

private fun NetworkCapabilities.usableNetwork(): Boolean =
    internetNetworkAvailable(
        hasInternetCapability = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        isSuspended = networkSuspended(Build.VERSION.SDK_INT) {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        },
    )

/**
 * Below API 28 this is always false and the lambda is never called, so API 26 gives false.
 */
fun networkSuspended(
    sdkInt: Int,
    hasNotSuspendedCapability: () -> Boolean,
): Boolean =
    sdkInt >= Build.VERSION_CODES.P && !hasNotSuspendedCapability()

fun internetNetworkAvailable(
    hasInternetCapability: Boolean,
    isSuspended: Boolean,
): Boolean =
    hasInternetCapability && !isSuspended

/**
 * A non-VPN network always passes; a VPN passes only when physical internet is available.
 */
fun vpnUplinkAvailable(
    isVpn: Boolean,
    physicalInternetAvailable: Boolean,
): Boolean =
    !isVpn || physicalInternetAvailable
