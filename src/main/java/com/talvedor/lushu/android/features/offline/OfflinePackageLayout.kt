/*
 * Maps server download-package file entries to local offline storage. `classify` works out each
 * file's role, and for journey files a day number and kind, from the name after the dynamic
 * marker; when there is no such name, it uses the path and category instead. It then builds the
 * local path from that role. `plan` drops repeated paths before classifying. `selectForDownload`
 * filters by category, while `requiresAccountToken` tells which paths need an account token.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory
import java.security.MessageDigest

internal object OfflinePackageLayout {
    private val EXTENSION = Regex("^[a-z0-9]{1,5}$")
    private val JOURNEY_LIST = Regex("^journeys-(\\d+)\\.json$")
    private val JOURNEY_DAY = Regex("^journey-(\\d+)-(\\d+)-(detail|pois|stops|elevation|track)\\.json$")
    private const val DYNAMIC_MARKER = "/download-package/files/"

    /**
     * True only when both ids are positive and the path is under this route's dynamic files or is
     * exactly this guide's PDF URL; a different id or extra query parameters give false.
     */
    fun requiresAccountToken(path: String, routeId: Int, guideId: Int): Boolean = routeId > 0 && guideId > 0 && (
        path.startsWith("/app/routes/$routeId$DYNAMIC_MARKER") || path == "/routesguides/downloadPdf?guideId=$guideId"
        )

    /**
     * Strips the query and returns what follows the marker, e.g.
     * "/app/routes/7/download-package/files/route.json?v=1" gives "route.json"; it is null if the
     * marker is absent or the rest is empty or nested.
     */
    fun dynamicFileName(path: String): String? {
        val clean = path.substringBefore('?')
        val marker = clean.indexOf(DYNAMIC_MARKER)
        if (marker < 0) return null
        val value = clean.substring(marker + DYNAMIC_MARKER.length)
        return value.takeIf { it.isNotEmpty() && '/' !in it }
    }

    fun classify(dto: AppDownloadPackageFileDTO): PlannedOfflineFile {
        val name = dynamicFileName(dto.path)
        val role: OfflineFileRole
        var day: Int? = null
        var kind: String? = null
        if (name != null) {
            val list = JOURNEY_LIST.matchEntire(name)
            val dayMatch = JOURNEY_DAY.matchEntire(name)
            role = when {
                // Checked before the exact names, and only for HD_MAP entries.
                isAuthenticatedMapFileName(name) && dto.category == DownloadPackageFileCategory.HD_MAP -> OfflineFileRole.MAP_IMAGE
                name == "route.json" -> OfflineFileRole.ROUTE
                name == "pois.json" -> OfflineFileRole.POI_LIST
                name == "elevation-route.json" -> OfflineFileRole.ROUTE_ELEVATION
                name == "tile-config.json" -> OfflineFileRole.TILE_CONFIG
                list != null -> {
                    // For "journeys-3.json", day is 3; digits too long for Int leave it null.
                    day = list.groupValues[1].toIntOrNull()
                    OfflineFileRole.JOURNEY_LIST
                }
                dayMatch != null -> {
                    // For "journey-2-15-track.json", day is 2, kind stays the string "15" and the
                    // role is DAY_TRACK.
                    day = dayMatch.groupValues[1].toIntOrNull()
                    kind = dayMatch.groupValues[2]
                    when (dayMatch.groupValues[3]) {
                        "detail" -> OfflineFileRole.DAY_DETAIL
                        "pois" -> OfflineFileRole.DAY_POIS
                        "stops" -> OfflineFileRole.DAY_STOPS
                        "elevation" -> OfflineFileRole.DAY_ELEVATION
                        else -> OfflineFileRole.DAY_TRACK
                    }
                }
                else -> OfflineFileRole.UNKNOWN
            }
        } else {
            role = when {
                // Without a dynamic name, the PDF check wins over any category.
                dto.path.substringBefore('?').endsWith("/routesguides/downloadPdf") -> OfflineFileRole.GUIDE_PDF
                dto.category == DownloadPackageFileCategory.TILE -> OfflineFileRole.MAP_TILE
                dto.category == DownloadPackageFileCategory.HD_MAP -> OfflineFileRole.MAP_IMAGE
                dto.category == DownloadPackageFileCategory.GUIDE_IMAGE -> OfflineFileRole.GUIDE_IMAGE
                else -> OfflineFileRole.UNKNOWN
            }
        }
        return PlannedOfflineFile(
            dto = dto,
            local = localPath(dto.path, role),
            role = role,
            journeyType = day,
            journeyId = kind,
        )
    }

    /**
     * Keeps the first entry for each path.
     */
    fun plan(files: List<AppDownloadPackageFileDTO>): List<PlannedOfflineFile> =
        files.distinctBy { it.path }.map(::classify)

    fun selectForDownload(
        files: List<AppDownloadPackageFileDTO>,
        categories: Set<DownloadPackageFileCategory>,
    ): List<AppDownloadPackageFileDTO> = files.filter {
        // route.json is kept whatever categories are asked for.
        it.category in categories || dynamicFileName(it.path) == "route.json"
    }

    internal fun localPath(path: String, role: OfflineFileRole): String {
        val namespace = when (role) {
            OfflineFileRole.GUIDE_PDF -> "pdf"
            OfflineFileRole.GUIDE_IMAGE -> "img"
            OfflineFileRole.MAP_TILE -> "tiles"
            OfflineFileRole.MAP_IMAGE -> "maps"
            OfflineFileRole.UNKNOWN -> "misc"
            else -> "dyn"
        }
        // E.g. a GUIDE_IMAGE at ".../a.JPG" becomes "img/" plus 16 hex digits plus ".jpg".
        return "$namespace/${pathDigest(path)}${extensionOf(path, role)}"
    }

    private fun extensionOf(path: String, role: OfflineFileRole): String {
        if (role == OfflineFileRole.GUIDE_PDF) return ".pdf"
        val extension = path.substringBefore('?')
            .substringAfterLast('/')
            .substringAfterLast('.', "")
            .lowercase()
        // Only 1 to 5 lowercase letters or digits pass; anything else gets no extension.
        return if (extension.isNotEmpty() && extension.matches(EXTENSION)) ".$extension" else ""
    }

    // Hex of the first 8 bytes of the path's SHA-256.
    private fun pathDigest(path: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
        // 8 bytes give 16 lowercase hex characters.
        return bytes.take(8).joinToString("") { "%02x".format(it) }
    }
}
