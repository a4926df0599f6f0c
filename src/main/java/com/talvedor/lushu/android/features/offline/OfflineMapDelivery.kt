/*
 * Decides whether a manifest's HD map files fit the expected map delivery mode.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery

private val authenticatedMapFileNames = setOf(
    "map-image",
    "map-image.png",
    "map-image.jpg",
    "map-image.jpeg",
    "map-image.webp",
)

/**
 * A null name never matches, since the set holds only strings.
 */
fun isAuthenticatedMapFileName(fileName: String?): Boolean =
    fileName in authenticatedMapFileNames

fun offlineMapDeliveryMatches(
    files: List<AppDownloadPackageFileDTO>,
    routeId: Int,
    delivery: MapAssetDelivery,
): Boolean {
    val mapFiles = files.filter { it.category == DownloadPackageFileCategory.HD_MAP }
    // A manifest without HD map files always matches, even for UNKNOWN delivery. With map files
    // present, UNKNOWN never matches.
    return mapFiles.isEmpty() || (
        delivery != MapAssetDelivery.UNKNOWN &&
            mapFiles.all { file ->
                when (delivery) {
                    MapAssetDelivery.AUTHENTICATED -> {
                        // Each file needs a 64-character lowercase hex checksum and an exact path
                        // such as /app/routes/12/download-package/files/map-image.png?version=
                        // followed by that checksum, for route 12.
                        file.checksum.matches(Regex("[a-f0-9]{64}")) &&
                            authenticatedMapFileNames.any { fileName ->
                                file.path == "/app/routes/$routeId/download-package/files/$fileName?version=${file.checksum}"
                            }
                    }
                    // Legacy delivery must not use the authenticated map file names.
                    MapAssetDelivery.LEGACY -> !isAuthenticatedMapFileName(OfflinePackageLayout.dynamicFileName(file.path))
                    MapAssetDelivery.UNKNOWN -> false
                }
            }
        )
}
