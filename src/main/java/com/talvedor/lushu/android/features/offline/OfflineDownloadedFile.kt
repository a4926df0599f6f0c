/*
 * Kotlinx-serializable record of one downloaded offline file; dayId defaults to null when absent.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflineDownloadedFile(
    val category: String,
    val dayId: String? = null,
    val relativePath: String,
    val sizeBytes: Long,
    val checksum: String,
)
