/*
 * Resolves a downloaded offline package to its route entry by looking up the package's routeId
 * through OfflineRouteAccess. The lookup runs synchronously; openOfflineDownloadedPackage calls it
 * on the IO dispatcher.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackage
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess

internal fun loadOfflineEntry(
    context: Context,
    pkg: OfflineDownloadedPackage
): OfflineDownloadedRouteEntry = OfflineRouteAccess.entryForNativeRoute(context, pkg.routeId)
