/*
 * Picks an image URL for a target from a JSON owner, preferring a READY variant entry and
 * otherwise a legacy URL field. selectWithBase reads the legacy keys, then the variants object;
 * parseCompleteItem validates the target's entry and matchesTarget applies marker limits. Relative
 * paths are joined to the image base URL by normalizeUrl.
 */
package com.talvedor.lushu.android.core.image

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.JsonUtils
import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ImageVariantSelector {
    /**
     * Marker variants must fit within 128 pixels per edge and 32,768 bytes.
     */
    private const val MARKER_MAX_EDGE = 128
    private val MARKER_MAX_BYTES = BigInteger.valueOf(32_768)
    private val MAX_SAFE_INTEGER = BigInteger.valueOf(9_007_199_254_740_991L)
    private val POSITIVE_DECIMAL = Regex("[1-9][0-9]*")
    private val DECIMAL_DIGITS = Regex("[0-9]+")
    private val LOWERCASE_SHA256 = Regex("")

    fun select(owner: JsonElement?, variantsKey: String, target: ImageVariantTarget, vararg legacyKeys: String): ImageAssetSelection? =
        selectWithBase(owner, variantsKey, target, AppConfig.IMAGE_BASE_URL, *legacyKeys)

    fun selectWithBase(
        owner: JsonElement?,
        variantsKey: String,
        target: ImageVariantTarget,
        imageBaseUrl: String,
        vararg legacyKeys: String,
    ): ImageAssetSelection? {
        // Marker skips legacy keys, so a marker selection exists only when a valid variant does.
        val fallback = if (target == ImageVariantTarget.Marker) null else JsonUtils.string(owner, *legacyKeys)?.let { normalizeUrl(it, imageBaseUrl) }
        val variants = JsonUtils.obj(owner, variantsKey)
        val complete = run {
            // Any other status, or no variants object, drops the variant but keeps the fallback.
            if (JsonUtils.string(variants, "status") != "READY") return@run null
            parseCompleteItem(JsonUtils.obj(variants, target.wireName))
        }
        val validComplete = complete?.takeIf { it.matchesTarget(target) }
        // With neither source there is nothing to show, so callers get null rather than an empty
        // selection.
        if (validComplete == null && fallback == null) return null
        return ImageAssetSelection(
            preferredUrl = validComplete?.let { normalizeUrl(it.path, imageBaseUrl) },
            fallbackUrl = fallback,
            width = validComplete?.width,
            height = validComplete?.height,
            contentHash = validComplete?.contentHash,
            target = target,
        )
    }

    /**
     * Returns null as soon as any field is missing or malformed; no partial item is built.
     */
    internal fun parseCompleteItem(element: JsonElement?): ImageVariantItem? {
        val item = element as? JsonObject ?: return null
        val path = item.strictNonBlankString("path") ?: return null
        val width = item.strictPositiveInt("width") ?: return null
        val height = item.strictPositiveInt("height") ?: return null
        val bytes = item.strictPositiveBytes("bytes") ?: return null
        val contentHash = item.strictNonBlankString("contentHash")?.takeIf(LOWERCASE_SHA256::matches) ?: return null
        return ImageVariantItem(path, width, height, bytes, contentHash)
    }

    /**
     * Accepts only unquoted numbers in plain digits without a leading zero, so 12 passes but "12",
     * 012 and 1e2 fail; values past Int range fail toIntOrNull.
     */
    private fun JsonObject.strictPositiveInt(key: String) = (get(key) as? JsonPrimitive)
        ?.takeIf { !it.isString && it.content.matches(POSITIVE_DECIMAL) }
        ?.content
        ?.toIntOrNull()
        ?.takeIf { it > 0 }

    /**
     * Whitespace around the value causes rejection rather than trimming.
     */
    private fun JsonObject.strictNonBlankString(key: String) = (get(key) as? JsonPrimitive)
        ?.takeIf { it.isString && it.content.isNotBlank() && it.content == it.content.trim() }
        ?.content

    private fun JsonObject.strictPositiveBytes(key: String): BigInteger? {
        val value = get(key) as? JsonPrimitive ?: return null
        val text = value.content
        if (!text.matches(DECIMAL_DIGITS)) return null
        val bytes = text.toBigIntegerOrNull()?.takeIf { it > BigInteger.ZERO } ?: return null
        // A quoted count may be any size, but an unquoted one above 9007199254740991 is rejected.
        return bytes.takeUnless { !value.isString && it > MAX_SAFE_INTEGER }
    }

    fun normalizeUrl(path: String, imageBaseUrl: String = AppConfig.IMAGE_BASE_URL): String {
        val value = path.trim()
        if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:") || value.startsWith("data:") || value.startsWith("blob:")) return value
        if (value.startsWith("//")) return "https:$value"
        // A leading lx-images/ is dropped before joining, so lx-images/a.jpg becomes base/a.jpg.
        return "${imageBaseUrl.trimEnd(*charArrayOf())}/${value.trimStart(*charArrayOf()).removePrefix("lx-images/")}"
    }

    /**
     * Only Marker has size and byte limits; MarkerPin and every other target accept any parsed
     * item.
     */
    private fun ImageVariantItem.matchesTarget(target: ImageVariantTarget): Boolean =
        target != ImageVariantTarget.Marker || (width <= MARKER_MAX_EDGE && height <= MARKER_MAX_EDGE && bytes <= MARKER_MAX_BYTES)
}
