/*
 * Holds one serializable offline index record linking a path to a local copy, with its size and
 * checksum.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflineIndexEntry(
    val category: String,
    val dayId: String? = null,
    val path: String,
    val local: String,
    val role: String,
    val journeyType: Int? = null,
    val journeyId: String? = null,
    val sizeBytes: Long,
    val checksum: String
)
