/*
 * Turns the user's selected offline items into the set of download file categories, and always
 * includes the mandatory categories.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory

internal val OFFLINE_PACKAGE_MANDATORY_CATEGORIES = setOf(
    DownloadPackageFileCategory.TRACK,
    DownloadPackageFileCategory.STOP,
    DownloadPackageFileCategory.DAY,
    DownloadPackageFileCategory.ELEVATION,
    DownloadPackageFileCategory.POI,
)

internal fun OfflinePackageItemKind.categories(): Set<DownloadPackageFileCategory> = when (this) {
    OfflinePackageItemKind.ROUTE_TILES -> setOf(DownloadPackageFileCategory.TILE)
    // Guide text always brings its guide images with it.
    OfflinePackageItemKind.GUIDE_TEXT -> setOf(
        DownloadPackageFileCategory.GUIDE_TEXT,
        DownloadPackageFileCategory.GUIDE_IMAGE,
    )
    OfflinePackageItemKind.HD_MAP_IMAGES -> setOf(DownloadPackageFileCategory.HD_MAP)
}

/**
 * For example, selecting only ROUTE_TILES gives TILE plus the five mandatory categories.
 * Converting to a set merges any categories that kinds share.
 */
internal fun OfflineDownloadPageState.categoriesToDownload(): Set<DownloadPackageFileCategory> =
    selectedItems().flatMap { it.kind.categories() }.toSet() + OFFLINE_PACKAGE_MANDATORY_CATEGORIES
