/*
 * Turns loosely shaped backend JSON for a route into typed photo pages, asset security settings
 * and map tile contracts, reading each field under several alternative keys through JsonUtils.
 * Missing data drops items or falls back to defaults. Security and tile parsing grant save rights
 * or a tile config only when every strictly typed field checks out. The security path passes its
 * parsed policy to the map delivery check, and the tile path sends URLs through an https filter
 * before building a config.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.routedetail.access.ContentAssetSecurityConfig
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object RouteAssetMapper {
    fun photos(
        data: JsonElement?,
        requestedPage: Int,
        imageBaseUrl: String = AppConfig.IMAGE_BASE_URL,
    ): RoutePhotoPage {
        // Items with no path under any listed key are skipped, as are items for which any of the
        // three variants cannot be resolved.
        val photos = JsonUtils.array(data).mapIndexedNotNull { index, item ->
            val source = JsonUtils.string(
                item,
                "filePath",
                "path",
                "imgPath",
                "imagePath",
                "coverImgPath",
            ) ?: return@mapIndexedNotNull null
            val grid = ImageVariantSelector.selectWithBase(
                item,
                "imageVariants",
                ImageVariantTarget.Grid,
                imageBaseUrl,
                "filePath",
                "path",
                "imgPath",
                "imagePath",
                "coverImgPath",
            )
            val display = ImageVariantSelector.selectWithBase(
                item,
                "imageVariants",
                ImageVariantTarget.Display,
                imageBaseUrl,
                "filePath",
                "path",
                "imgPath",
                "imagePath",
                "coverImgPath",
            )
            val original = ImageVariantSelector.selectWithBase(
                item,
                "imageVariants",
                ImageVariantTarget.Original,
                imageBaseUrl,
                "filePath",
                "path",
                "imgPath",
                "imagePath",
                "coverImgPath",
            )
            if (grid == null || display == null || original == null) return@mapIndexedNotNull null
            // When the id lookup yields null, the id is built from page, index and path, e.g. page
            // 2, index 0 and path a.jpg give 2-0-a.jpg.
            RoutePhoto(JsonUtils.string(item, "", "") ?: "$requestedPage-$index-$source", grid, display, original)
        }
        return RoutePhotoPage(
            photos,
            JsonUtils.int(data, "currPage", "currentPage", "page") ?: requestedPage,
            JsonUtils.int(data, "totalPage", "totalPages", "pages") ?: requestedPage,
            JsonUtils.int(data, "total", "totalCount", "count"),
        )
    }

    fun security(data: JsonElement?): ContentAssetSecurityConfig {
        val source = data as? JsonObject
        // Preview flags come from a nested config object when present and from the top level
        // otherwise; the contract and save fields are read only from the top level.
        val config = JsonUtils.obj(data, "config", "securityConfig") ?: data
        // Accepts only an unquoted 2; a quoted "2" or 2.0 leaves the contract null.
        val contract = source?.get("configContract")
            ?.let { it as? JsonPrimitive }
            ?.takeUnless { it.isString }
            ?.content
            ?.takeIf { it == "2" }
            ?.toIntOrNull()
        // Save rights need savePolicyAvailable to be true and both save flags present as real
        // booleans; otherwise both save flags become false.
        val contractValid = contract == 2 && source.securityBoolean("savePolicyAvailable") == true &&
            source.securityBoolean("pdfSaveEnabled") != null && source.securityBoolean("routeMapOriginalSaveEnabled") != null
        // Preview defaults to true when the key is missing.
        val pdfPreviewEnabled = JsonUtils.bool(config, "pdfPreviewEnabled") ?: true
        val pdfSaveEnabled = if (contractValid) source.securityBoolean("pdfSaveEnabled") == true else false
        val routeMapOriginalSaveEnabled = if (contractValid) source.securityBoolean("routeMapOriginalSaveEnabled") == true else false
        val routeMapOriginalPreviewEnabled = JsonUtils.bool(config, "routeMapOriginalPreviewEnabled") ?: true
        // The delivery check only needs savePolicyAvailable to be present, so a false value still
        // lets the delivery block be read.
        return ContentAssetSecurityConfig(
            pdfPreviewEnabled,
            pdfSaveEnabled,
            routeMapOriginalSaveEnabled,
            routeMapOriginalPreviewEnabled,
            contract,
            contractValid,
            mapAssetDelivery(
                source,
                contract == 2 && source.securityBoolean("savePolicyAvailable") != null &&
                    source.securityBoolean("pdfSaveEnabled") != null && source.securityBoolean("routeMapOriginalSaveEnabled") != null,
            ),
        )
    }

    /**
     * Quoted values and numbers give null, so only a literal true or false counts.
     */
    private fun JsonObject?.securityBoolean(key: String): Boolean? = (this?.get(key) as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.booleanOrNull

    private fun mapAssetDelivery(source: JsonObject?, validPolicy: Boolean): MapAssetDelivery {
        if (!validPolicy || source == null) return MapAssetDelivery.UNKNOWN
        // A policy without the key is treated as legacy, but a key holding a non-object is
        // unknown.
        if (!source.containsKey("mapAssetDelivery")) return MapAssetDelivery.LEGACY
        val delivery = source["mapAssetDelivery"] as? JsonObject ?: return MapAssetDelivery.UNKNOWN
        // Only an unquoted 1 passes the schema check below.
        val schemaVersion = delivery["schemaVersion"]
            ?.let { it as? JsonPrimitive }
            ?.takeUnless { it.isString }
            ?.content
        return if (
            schemaVersion == "1" &&
            delivery.hasExactString("originalTransport", "AUTHENTICATED_API") &&
            delivery.hasExactString("offlineMapTransport", "VERSIONED_AUTHENTICATED_API")
        ) {
            MapAssetDelivery.AUTHENTICATED
        } else {
            MapAssetDelivery.UNKNOWN
        }
    }

    /**
     * Requires a quoted string, so a bare literal with the same text does not match.
     */
    private fun JsonObject.hasExactString(key: String, expected: String): Boolean {
        val value = this[key] as? JsonPrimitive ?: return false
        return value.isString && value.content == expected
    }

    /**
     * Anything but code 0, including a null response, yields the conservative config.
     */
    fun securityResponse(response: BackendResponse?): ContentAssetSecurityConfig =
        if (response?.code == 0) security(response.data) else ContentAssetSecurityConfig.conservative

    fun tileContract(data: JsonElement?): RouteMapTileContract {
        val source = JsonUtils.obj(data, "config", "tileConfig") ?: data
        // Parses the trimmed, uppercased text as the enum name, so " available " maps to
        // AVAILABLE; missing or unknown values become UNKNOWN.
        val reason = runCatching {
            JsonUtils.string(source, "availabilityReason").orEmpty().trim().uppercase().let(RouteMapTileAvailabilityReason::valueOf)
        }.getOrDefault(RouteMapTileAvailabilityReason.UNKNOWN)
        val watermark = JsonUtils.string(source, "watermarkText")?.trim()?.takeIf { it.isNotEmpty() }
        val config = run {
            // These returns leave tileContract itself and give a contract with no config but with
            // the parsed reason and watermark.
            if (reason != RouteMapTileAvailabilityReason.AVAILABLE || watermark == null) return RouteMapTileContract(null, reason, watermark)
            // Only a strict boolean true enables tiles.
            val enabled = JsonUtils.strictBool(source, "enabled") ?: false
            val base = JsonUtils.string(source, "tileBaseUrl", "tileBaseURL")?.let(::normalizeHttpsURL)
            val preview = JsonUtils.string(source, "previewUrl", "previewURL", "routeMapPreviewUrl")?.let(::normalizeHttpsURL)
            val width = JsonUtils.int(source, "imageWidth")
            val height = JsonUtils.int(source, "imageHeight")
            val tileSize = JsonUtils.int(source, "tileSize")
            val minZoom = JsonUtils.int(source, "minZoom")
            val maxZoom = JsonUtils.int(source, "maxZoom")
            if (!enabled || base == null || width == null || height == null || tileSize == null || minZoom == null || maxZoom == null) return RouteMapTileContract(null, reason, watermark)
            // Equal min and max zoom are allowed, giving a single zoom level.
            if (width <= 0 || height <= 0 || tileSize <= 0 || minZoom > maxZoom) return RouteMapTileContract(null, reason, watermark)
            // A preview URL that is present but fails the https filter drops the whole config, not
            // just the preview.
            if (JsonUtils.string(source, "previewUrl", "previewURL", "routeMapPreviewUrl") != null && preview == null) return RouteMapTileContract(null, reason, watermark)
            RouteMapTileConfig(true, base, width, height, tileSize, minZoom, maxZoom, (JsonUtils.string(source, "format") ?: "").trimStart(*charArrayOf()), JsonUtils.string(source, "version"), preview)
        }
        return RouteMapTileContract(config, reason, watermark)
    }

    fun tileConfig(data: JsonElement?): RouteMapTileConfig? = tileContract(data).config

    private fun normalizeHttpsURL(path: String): String? {
        val trimmed = path.trim()
        if (trimmed.contains("://") && !trimmed.startsWith("https://") && !trimmed.startsWith("//")) return null
        val value = ImageVariantSelector.normalizeUrl(trimmed)
        return value.takeIf { it.startsWith("https://") }
    }
}
