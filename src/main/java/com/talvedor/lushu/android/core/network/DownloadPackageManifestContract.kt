/*
 * Holds the shared rules for reading and checking a route's download package manifest from a
 * backend response. A failed response becomes a NativeReadFailure with its code, display message,
 * and optional retryable and requestId values. A successful response must carry an object payload.
 * The required helpers read its fields and throw IllegalArgumentException when a key is missing or
 * does not hold a value of the expected type. matchesDownloadRoute checks that a parsed manifest
 * belongs to the requested route and format, and resolveDownloadUrl turns each file path into an
 * absolute URL.
 */
package com.talvedor.lushu.android.core.network

import com.talvedor.lushu.android.core.config.AppConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun AppDownloadPackageManifestDTO.matchesDownloadRoute(requestedRouteId: Int): Boolean {
    // A route id of zero or below never matches, even when the manifest has the same id, and a
    // blank version is rejected.
    if (requestedRouteId <= 0 || routeId != requestedRouteId || version.isBlank()) return false
    // The comparison is exact, so a checksum algorithm written as sha-256 fails.
    if (packageFormat != "v1" || checksumAlgorithm != "SHA-256") return false
    val filePrefix = "/app/routes/$requestedRouteId/download-package/files/"
    // Files under /app/ must sit below this route's own prefix, so for route 7 a path
    // /app/routes/8/... fails. https URLs and other relative paths are not checked here, and an
    // empty file list matches.
    return files.none { file -> file.path.startsWith("/app/") && !file.path.startsWith(filePrefix) }
}

/**
 * Returns Failure for an unsuccessful response; otherwise it returns whatever parse builds from
 * the payload. A payload that is not an object throws instead of giving Failure.
 */
private fun BackendResponse.toManifestReadResult(
    parse: (JsonObject) -> AppDownloadPackageManifestDTO,
): NativeReadResult<AppDownloadPackageManifestDTO> {
    val response = this
    return response.manifestReadFailure()
        ?.let { failure -> NativeReadResult.Failure(failure) }
        ?: NativeReadResult.Success(parse(response.data.requiredManifestObject()))
}

/**
 * retryable and requestId are read only when the error data is an object, and each stays null if
 * it is absent.
 */
internal fun BackendResponse.manifestReadFailure(): NativeReadFailure? {
    val response = this
    return if (response.isSuccess) {
        null
    } else {
        val errorData = response.data as? JsonObject
        NativeReadFailure(
            code = response.code,
            message = response.displayMessage,
            retryable = errorData?.manifestBoolean("retryable"),
            requestId = errorData?.manifestString("requestId"),
        )
    }
}

/**
 * A null payload, an array or a primitive throws here; none of them gives an empty manifest.
 */
internal fun JsonElement?.requiredManifestObject(): JsonObject {
    return this as? JsonObject
        ?: throw IllegalArgumentException("Frozen download package manifest contract requires an object data payload")
}

internal fun JsonObject.requiredManifestArray(name: String): JsonArray {
    return this[name]?.jsonArray
        ?: throw IllegalArgumentException("Frozen download package manifest contract is missing $name")
}

internal fun JsonObject.requiredManifestString(name: String): String {
    return manifestString(name)
        ?: throw IllegalArgumentException("Frozen download package manifest contract is missing $name")
}

/**
 * A fractional number such as 1.5, or one outside Int range, reads as null and is then reported as
 * missing.
 */
internal fun JsonObject.requiredManifestInt(name: String): Int {
    return manifestInt(name)
        ?: throw IllegalArgumentException("Frozen download package manifest contract is missing $name")
}

internal fun JsonObject.requiredManifestLong(name: String): Long {
    return manifestLong(name)
        ?: throw IllegalArgumentException("Frozen download package manifest contract is missing $name")
}

/**
 * JSON null gives null, so optional fields such as dayId accept either null or no key at all; a
 * string or number gives its text.
 */
internal fun JsonObject.manifestString(name: String): String? {
    return this[name]?.jsonPrimitive?.contentOrNull
}

private fun JsonObject.manifestInt(name: String): Int? {
    return this[name]?.jsonPrimitive?.intOrNull
}

private fun JsonObject.manifestLong(name: String): Long? {
    return this[name]?.jsonPrimitive?.longOrNull
}

/**
 * Only the exact lowercase true or false parse; 1 or TRUE read as null.
 */
private fun JsonObject.manifestBoolean(name: String): Boolean? {
    return this[name]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
}

fun AppDownloadPackageFileDTO.resolveDownloadUrl(): String {
    // https is checked without regard to case; http URLs and protocol-relative //host paths fail
    // the require below.
    if (path.startsWith("https://", ignoreCase = true)) return path
    require(path.startsWith("/") && !path.startsWith("//")) { "Unsupported download path" }
    // Trailing slashes on the base are trimmed, so a base ending in / joined with /app/x gives a
    // single slash.
    return AppConfig.API_BASE_URL.trimEnd('/') + path
}
