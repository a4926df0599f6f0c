/*
 * Describes one file in a download package: category, optional day, path, size and checksum.
 */
package com.talvedor.lushu.android.core.network

data class AppDownloadPackageFileDTO(
    val category: DownloadPackageFileCategory,
    val dayId: String?,
    val path: String,
    val sizeBytes: Long,
    val checksum: String
)
