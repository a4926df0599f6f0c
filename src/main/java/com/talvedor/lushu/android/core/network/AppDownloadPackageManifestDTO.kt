package com.talvedor.lushu.android.core.network

/** 路书 App 下载包 manifest。 */
data class AppDownloadPackageManifestDTO(
    val routeId: Int,
    val version: String,
    val generatedAt: String,
    val packageFormat: String,
    val checksumAlgorithm: String,
    val fileCount: Int,
    val totalSizeBytes: Long,
    val files: List<AppDownloadPackageFileDTO>
)
