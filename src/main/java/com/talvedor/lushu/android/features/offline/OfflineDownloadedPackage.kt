/*
 * Holds one downloaded offline route package and derives its sizes: category stats come from the
 * stored list or, if empty, from the files, and the total sums them.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflineDownloadedPackage(
    val routeId: Int,
    val routeTitle: String,
    val version: String,
    val files: List<OfflineDownloadedFile> = emptyList(),
    val downloadedAtEpochMillis: Long,
    // formatVersion < 2 视为旧版本。
    val formatVersion: Int = 1,
    val generatedAt: String? = null,
    val accountKey: String? = null,
    val access: OfflineAccessSnapshot? = null,
    val stats: List<OfflineCategoryStat> = emptyList(),
    val storageVersionDir: String? = null,
    val guideId: Int? = null,
    val offeredKinds: List<String>? = null,
    val accessRefreshedAtEpochMillis: Long? = null,
) {
    val isLegacyFormat: Boolean get() = formatVersion < 2

    val categoryStats: List<OfflineCategoryStat> get() = stats.ifEmpty {
        // Groups files by category; for example, three files in two categories give two stats, and
        // a null byte sum becomes Long.MAX_VALUE.
        files.groupBy { it.category }
            .map { (category, rows) ->
                OfflineCategoryStat(
                    category,
                    rows.size,
                    sumOfflineBytesOrNull(rows.map { it.sizeBytes }) ?: Long.MAX_VALUE,
                )
            }
    }

    /**
     * Also becomes Long.MAX_VALUE when the sum helper returns null.
     */
    val totalBytes: Long
        get() = sumOfflineBytesOrNull(categoryStats.map { it.sizeBytes }) ?: Long.MAX_VALUE
}
