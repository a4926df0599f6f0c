/*
 * Holds one snapshot of the offline download screen: route title, entitlement, package items,
 * manifest files, Wi-Fi state and free device bytes. The loading, downloading, progress, issue and
 * local-download fields default to false, null or empty when not given.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO

data class OfflineDownloadPageState(
    val routeTitle: String,
    val isEntitled: Boolean,
    val items: List<OfflinePackageItem>,
    val manifestFiles: List<AppDownloadPackageFileDTO> = emptyList(),
    val wifiConnected: Boolean,
    val deviceFreeBytes: Long,
    val isDownloading: Boolean = false,
    val isLoadingManifest: Boolean = false,
    val manifestIssue: OfflineManifestIssue? = null,
    val downloadProgress: OfflineDownloadProgress? = null,
    val downloadIssue: String? = null,
    val localDownload: OfflineLocalDownload? = null
)
