/*
 * Turns a JSON array of journey points into a payload, keeping an item only if it has a non-blank
 * id and a name, each looked up under several candidate keys. The first point with lightSeq 0
 * becomes the intro; the others, ordered by lightSeq, become the highlights.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

object JourneyDetailMapper {
    fun map(data: JsonElement?): JourneyDetailPayload {
        val points = JsonUtils.array(data).mapNotNull { item ->
            val id = JsonUtils.string(item, "id")?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            val name = JsonUtils.string(item, "name", "title") ?: return@mapNotNull null
            val rawImage = JsonUtils.string(
                item,
                "filePath",
                "imgPath",
                "imagePath",
                "coverImgPath",
                "cover",
            )
            JourneyDetailPoint(
                id = id,
                title = name,
                description = JsonUtils.string(item, "description", "content", "summary", "intro").orEmpty(),
                imageUrl = rawImage?.let { ImageVariantSelector.normalizeUrl(it) },
                lightSeq = JsonUtils.int(item, "lightSeq", "seq", "sort") ?: 0,
            )
        }
        // Items with no sequence field also default to 0, so they compete for the intro slot; only
        // the first such point is kept, and the other zero-sequence points are dropped.
        val header = points.firstOrNull { it.lightSeq == 0 }
        // distinctBy keeps the lowest-sequence point for each repeated id.
        val story = points.filter { it.lightSeq != 0 }.sortedBy { it.lightSeq }.distinctBy { it.id }
        return JourneyDetailPayload(intro = header, highlights = story)
    }
}
