/*
 * Serializable per-category tally of offline file count and total size in bytes.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflineCategoryStat(
    val category: String,
    val fileCount: Int,
    val sizeBytes: Long,
)
