/*
 * Provides the view model's default dependencies: a Wi-Fi check and three factories. Each factory
 * returns a suspend lambda that binds an Application to one of the fetch functions.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import okhttp3.ResponseBody

/**
 * 120,000 ms is two minutes.
 */
internal const val MANIFEST_REUSE_WINDOW_MS = 120_000L

/**
 * Returns false if the connectivity service, the active network or its capabilities is missing.
 * Otherwise the result is true only when the active network has a Wi-Fi transport.
 */
internal fun currentWifiConnected(application: Application): Boolean {
    val connectivity = application.getSystemService(ConnectivityManager::class.java) ?: return false
    val network = connectivity.activeNetwork ?: return false
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}

internal fun deliveryRequestDefault(application: Application): suspend () -> BackendResponse =
    { fetchContentAssetSecurityConfig(application) }

/**
 * A null token is replaced by an ExplicitAuthToken built from an empty string.
 */
internal fun fileRequestDefault(application: Application): suspend (String, ExplicitAuthToken?) -> ResponseBody =
    { url, token -> fetchPackageFile(application, url, token ?: ExplicitAuthToken("")) }

/**
 * A null token becomes an empty string through orEmpty before it is wrapped.
 */
internal fun manifestRequestDefault(application: Application): suspend (Int, String?) -> BackendResponse =
    { routeId, token -> fetchPackageManifest(application, routeId, token.orEmpty()) }
