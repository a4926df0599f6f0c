/*
 * Builds a route's offline entry state: it reads the stored downloaded packages, keeps those for
 * the current account binding, and passes them with the route to downloadedPackageFor.
 */
package com.talvedor.lushu.android.features.routedetail

import android.content.Context
import com.talvedor.lushu.android.features.offline.OfflineAccountBinding
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore

internal fun loadOfflineEntryState(
    route: RouteDetailData,
    context: Context,
): OfflineEntryState = offlineEntryState(
    downloadedPackage = downloadedPackageFor(
        route = route,
        packages = OfflineDownloadedPackageStore.list(context)
            .packagesForCurrentAccount(OfflineAccountBinding.current(context)),
    ),
)
