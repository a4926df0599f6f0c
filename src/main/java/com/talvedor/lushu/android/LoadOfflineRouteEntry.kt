/*
 * Hands the offline-entry lookup for a route id to OfflineRouteAccess.entryForNativeRoute.
 */
package com.talvedor.lushu.android

import android.content.Context

import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess

/**
 * openDownloadedRoute calls this inside Dispatchers.IO.
 */
internal suspend fun loadOfflineRouteEntry(
    context: Context,
    routeId: Int,
): OfflineDownloadedRouteEntry = OfflineRouteAccess.entryForNativeRoute(context, routeId)
