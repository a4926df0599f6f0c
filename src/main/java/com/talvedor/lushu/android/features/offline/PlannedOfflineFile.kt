package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO

/**
 * One file planned for offline download: the package file DTO, its local path, its resolved role,
 * and the journey binding for journey-type files.
 */
data class PlannedOfflineFile(
    val dto: AppDownloadPackageFileDTO,
    val local: String,
    val role: OfflineFileRole,
    val journeyType: Int?,
    val journeyId: String?,
) {
  /**
   * Arguments are positional, so their order must match OfflineIndexEntry's parameters. Category
   * and role are stored by name.
   */
  fun toIndexEntry(): OfflineIndexEntry =
      OfflineIndexEntry(
          dto.category.name,
          dto.dayId,
          dto.path,
          local,
          role.name,
          journeyType,
          journeyId,
          dto.sizeBytes,
          dto.checksum,
      )
}
