package com.talvedor.lushu.android.features.offline

import android.app.Application

internal fun loadState(application: Application): OfflineManagementPageState {
    val routes = OfflineDownloadedPackageStore.list(application).map { it.toManagedRoute() }
    // totalOccupiedBytes sums each route's downloadedBytes, e.g. routes of 10, 20 and 30 bytes give 60. No
    // routes give 0.
    return OfflineManagementPageState(
        totalOccupiedBytes = routes.sumOf(OfflineManagedRoute::downloadedBytes),
        deviceFreeBytes = currentDeviceFreeBytes(),
        routes = routes,
    )
}
