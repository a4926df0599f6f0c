/*
 * Builds a download package manifest from a backend response and checks it before returning it. A
 * failed response returns Failure through the shared contract helpers. A successful one is read
 * field by field. A missing field, an unknown category name, or a count or size that does not add
 * up throws IllegalArgumentException instead of returning Failure.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonObject

object DownloadPackageManifestMapper {
    fun manifest(response: BackendResponse): NativeReadResult<AppDownloadPackageManifestDTO> {
        response.manifestReadFailure()?.let { return NativeReadResult.Failure(it) }
        val payload = response.data.requiredManifestObject()
        val manifest = AppDownloadPackageManifestDTO(
            routeId = payload.requiredManifestInt("routeId"),
            version = payload.requiredManifestString("version"),
            generatedAt = payload.requiredManifestString("generatedAt"),
            packageFormat = payload.requiredManifestString("packageFormat"),
            checksumAlgorithm = payload.requiredManifestString("checksumAlgorithm"),
            fileCount = payload.requiredManifestInt("fileCount"),
            totalSizeBytes = payload.requiredManifestLong("totalSizeBytes"),
            files = payload.requiredManifestArray("files").map { element ->
                val file = element as? JsonObject
                    ?: throw IllegalArgumentException(
                        "Frozen download package manifest contract requires files[] entries to be objects"
                    )
                // category must be an exact enum constant name such as TILE; dayId is the only
                // optional field of a file.
                AppDownloadPackageFileDTO(
                    category = DownloadPackageFileCategory.valueOf(file.requiredManifestString("category")),
                    dayId = file.manifestString("dayId"),
                    path = file.requiredManifestString("path"),
                    sizeBytes = file.requiredManifestLong("sizeBytes"),
                    checksum = file.requiredManifestString("checksum")
                )
            }
        )
        // The declared count must be positive and equal the number of entries, so an empty files
        // array always fails.
        require(manifest.fileCount > 0 && manifest.fileCount == manifest.files.size)
        require(manifest.totalSizeBytes >= 0)
        // The files' sizes are summed and must equal totalSizeBytes exactly; for example, sizes 10
        // and 20 require a declared total of 30.
        var computedTotalSizeBytes = 0L
        manifest.files.forEach { file ->
            require(file.sizeBytes >= 0 && computedTotalSizeBytes <= Long.MAX_VALUE - file.sizeBytes)
            computedTotalSizeBytes += file.sizeBytes
        }
        require(computedTotalSizeBytes == manifest.totalSizeBytes)
        return NativeReadResult.Success(manifest)
    }
}
