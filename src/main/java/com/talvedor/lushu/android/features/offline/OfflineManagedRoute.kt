/*
 * Holds one downloaded route as the management page shows it: title, composition label, byte
 * sizes, status, version-check result and optional progress, with completenessKnown toning down
 * the full-download text.
 */
package com.talvedor.lushu.android.features.offline

data class OfflineManagedRoute(
    val routeId: Int,
    val title: String,
    val composition: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val downloadedAtText: String?,
    val status: OfflineRouteStatus,
    val versionCheck: OfflineVersionCheck = OfflineVersionCheck.UNCHECKED,
    val progressPercent: Int? = null,
    val remainingTimeText: String? = null,
    // false = 组成数据不全，"已下载全部"判断不成立，降级为"已下载"。
    val completenessKnown: Boolean = true,
)
