/*
 * Turns a POI detail JSON payload into a RoutePoiDetail, or returns null when no payload or title
 * can be found. The payload may be an object or an array whose first element is used, and each
 * field is read from several alternative keys. The raw type code is resolved to a visual spec that
 * supplies the type label and code. Each discussList entry becomes a RoutePoiComment, and entries
 * without an id or content are dropped.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object RoutePoiDetailMapper {
    fun map(data: JsonElement?, fallbackId: String): RoutePoiDetail? {
        // Accepts a bare object or an array, so an empty array yields null just as missing data
        // does.
        val payload = JsonUtils.objectOf(data) ?: JsonUtils.array(data).firstOrNull() ?: return null
        // A payload with no title or name is treated as unusable, so the whole detail is null.
        val title = JsonUtils.string(payload, "title", "name") ?: return null
        // A missing type becomes "99", and any code PoiVisualSpec does not recognise maps to Other
        // on the next line.
        val type = JsonUtils.string(payload, "poiType", "type", "poiTypeCode") ?: "99"
        val spec = PoiVisualSpec.fromCode(type) ?: PoiVisualSpec.Other
        // Picks a display image from imageVariants and passes the listed path keys as further
        // candidates.
        val imageSelection = ImageVariantSelector.select(
            owner = payload,
            "imageVariants",
            target = ImageVariantTarget.Display,
            "filePath",
            "imgPath",
            "imagePath",
            "coverImgPath",
            "cover",
        )
        // Reads comments only when the payload is an object, and a missing discussList gives an
        // empty list.
        val comments = (payload as? JsonObject)?.get("discussList").let(JsonUtils::array).mapNotNull { item ->
            val id = JsonUtils.string(item, "id", "commentId")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val content = JsonUtils.string(item, "content", "comment") ?: return@mapNotNull null
            // Non-primitive or blank entries of imgPaths are skipped, and the rest are normalized,
            // so imageUrl below is the first usable one.
            val images = (item as? JsonObject)?.get("imgPaths").let(JsonUtils::array)
                .mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf { value -> value.isNotEmpty() } }
                .map(ImageVariantSelector::normalizeUrl)
                // Without an image list, fall back to the single image path.
                .ifEmpty {
                    JsonUtils.string(item, "imgPath", "imagePath")
                        ?.let(ImageVariantSelector::normalizeUrl)
                        ?.let(::listOf)
                        .orEmpty()
                }
            // A missing createdAt becomes an empty string, while a missing avatar stays null.
            RoutePoiComment(
                id = id,
                content = content,
                createdAt = JsonUtils.string(item, "createdAt", "createTime").orEmpty(),
                avatarUrl = JsonUtils.string(item, "avatarUrl", "avatar")?.let(ImageVariantSelector::normalizeUrl),
                imageUrl = images.firstOrNull(),
                // The server sends "不存在" ("does not exist") when there is no phone tail.
                phoneTail = JsonUtils.string(item, "userPhoneTail", "phoneTail")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "不存在" },
                imageUrls = images,
            )
        }
        // typeText and poiTypeCode come from the resolved spec, not the raw type string.
        return RoutePoiDetail(
            id = JsonUtils.string(payload, "id", "poiId", "pointId") ?: fallbackId,
            title = title,
            summary = JsonUtils.string(payload, "description", "summary", "content", "intro").orEmpty(),
            typeText = spec.filterLabel,
            poiTypeCode = spec.code,
            image = imageSelection,
            latitude = JsonUtils.double(payload, "latitude", "lat"),
            longitude = JsonUtils.double(payload, "longitude", "lng", "lon"),
            comments = comments,
        )
    }
}
