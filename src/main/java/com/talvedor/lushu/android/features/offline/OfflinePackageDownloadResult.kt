/*
 * Outcome of an offline package download. Only Success carries the stored package, and only
 * Failure carries a message.
 */
package com.talvedor.lushu.android.features.offline

sealed interface OfflinePackageDownloadResult {
    data object AlreadyCurrent : OfflinePackageDownloadResult

    data class Success(val pkg: OfflineDownloadedPackage) : OfflinePackageDownloadResult

    data object NoEntitlement : OfflinePackageDownloadResult

    data object LoginExpired : OfflinePackageDownloadResult

    data object ManifestVersionChanged : OfflinePackageDownloadResult

    data class Failure(val message: String) : OfflinePackageDownloadResult
}
