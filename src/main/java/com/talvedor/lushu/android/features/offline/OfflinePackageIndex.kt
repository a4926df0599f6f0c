/*
 * Describes the index file stored in each package: format, route, manifest version and time, and
 * per-file entries.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflinePackageIndex(
    val formatVersion: Int = 2,
    val routeId: Int,
    val version: String,
    val generatedAt: String,
    val entries: List<OfflineIndexEntry>,
)
