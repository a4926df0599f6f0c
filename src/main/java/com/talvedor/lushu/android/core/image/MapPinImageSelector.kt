/*
 * Picks map pin image variants from the catalog stored under variantsKey in a JSON owner, but only
 * when the catalog has the string spec version "1", the expected asset type and status "READY".
 * When the catalog's style version is the number 2, it tries separate light and dark pins. If
 * either of those fails, it falls back to the single legacy pin and uses it for both themes. Every
 * pin is parsed by ImageVariantSelector.parseCompleteItem, checked against size limits and path
 * rules, and then joined with the image base URL.
 */
package com.talvedor.lushu.android.core.image

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.JsonUtils
import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object MapPinImageSelector {
    const val PIN_MAX_EDGE = 300

    private val PIN_MAX_BYTES: BigInteger = BigInteger.valueOf(65_536L)
    /**
     * Matches a leading URI scheme such as "https:" or "data:", or a leading "//".
     */
    private val SCHEME_PREFIX = Regex("""^(?:[a-zA-Z][a-zA-Z0-9+.-]*:|//)""")

    fun select(
        owner: JsonElement?,
        expectedAssetType: String = "POI_IMAGE",
        imageBaseUrl: String = AppConfig.IMAGE_BASE_URL,
        variantsKey: String = "imageVariants"
    ): MapPinImages? {
        val catalog = JsonUtils.obj(owner, variantsKey) ?: return null
        if (!catalog.isReadyCatalog(expectedAssetType)) return null
        // The style version must be a JSON number, so the string "2" keeps the catalog on the
        // legacy pin.
        if (catalog.styleVersionIsTwo()) {
            val light = catalog["markerPinLight"].pinSelection(ImageVariantTarget.MarkerPinLight, imageBaseUrl)
            val dark = catalog["markerPinDark"].pinSelection(ImageVariantTarget.MarkerPinDark, imageBaseUrl)
            // Both pins must be valid, so that light and dark never mix V2 and V1 assets.
            if (light != null && dark != null) {
                return MapPinImages(light, dark, MapPinStyle.V2)
            }
        }
        val legacy = catalog["markerPin"].pinSelection(ImageVariantTarget.MarkerPin, imageBaseUrl)
            ?: return null
        // A legacy catalog has one pin, so the same selection serves both themes.
        return MapPinImages(legacy, legacy, MapPinStyle.V1)
    }

    private fun JsonObject.isReadyCatalog(expectedAssetType: String): Boolean =
        stringOf("specVersion") == "1" &&
            stringOf("assetType") == expectedAssetType &&
            stringOf("status") == "READY"

    private fun JsonObject.stringOf(key: String): String? =
        (this[key] as? JsonPrimitive)?.run { if (isString) content else null }

    private fun JsonObject.styleVersionIsTwo(): Boolean =
        (this["markerPinStyleVersion"] as? JsonPrimitive)?.run { !isString && content == "2" } ?: false

    private fun JsonElement?.pinSelection(
        target: ImageVariantTarget,
        imageBaseUrl: String
    ): ImageAssetSelection? {
        val item = ImageVariantSelector.parseCompleteItem(this) ?: return null
        // Each edge may be at most 300, so 300x300 passes and 301x200 is rejected; the size in
        // bytes is capped at 65,536.
        if (item.width > PIN_MAX_EDGE || item.height > PIN_MAX_EDGE || item.bytes > PIN_MAX_BYTES) {
            return null
        }
        if (!isSafeRelativePath(item.path)) return null
        return ImageAssetSelection(
            preferredUrl = ImageVariantSelector.normalizeUrl(item.path, imageBaseUrl),
            fallbackUrl = null,
            width = item.width,
            height = item.height,
            contentHash = item.contentHash,
            target = target
        )
    }

    // Rejects absolute URLs, protocol-relative paths and any "." or ".." segment.
    internal fun isSafeRelativePath(path: String): Boolean =
        path.isNotBlank() &&
            !SCHEME_PREFIX.containsMatchIn(path) &&
            path.split('/').none { it == "." || it == ".." }
}
