/*
 * Outcome of opening a downloaded offline package; only Ready carries the package together with
 * its reader.
 */
package com.talvedor.lushu.android.features.offline

sealed interface OfflineOpenResult {
    data class Ready(
        val pkg: OfflineDownloadedPackage,
        val reader: OfflinePackageReader,
    ) : OfflineOpenResult

    data class Denied(val reason: OfflineDenyReason) : OfflineOpenResult

    data object NotDownloaded : OfflineOpenResult

    data object Unreadable : OfflineOpenResult
}
