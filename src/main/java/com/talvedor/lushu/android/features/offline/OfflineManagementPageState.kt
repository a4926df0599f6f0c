/*
 * Management page snapshot: occupied and free bytes, route rows, ids being deleted, and asset
 * availability by Int key.
 */
package com.talvedor.lushu.android.features.offline

data class OfflineManagementPageState(
    val totalOccupiedBytes: Long,
    val deviceFreeBytes: Long,
    val routes: List<OfflineManagedRoute>,
    val deletingRouteIds: Set<Int> = emptySet(),
    val assetShortcuts: Map<Int, OfflineAssetAvailability> = emptyMap(),
)
