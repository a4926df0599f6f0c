/*
 * Turns loosely shaped JSON from the road-condition API into RoadConditionItem and RoadReportItem
 * values. Each field is read from a list of alternative keys via JsonUtils, records without a
 * usable id or title are dropped, and image URLs pass through ImageVariantSelector.normalizeUrl.
 */
package com.talvedor.lushu.android.features.roadconditions

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object RoadConditionMapper {
    /**
     * Drops entries that map rejects and sorts newest first by comparing updatedAt as strings, so
     * ordering is lexical, e.g. an empty timestamp sorts last.
     */
    fun list(data: JsonElement?): List<RoadConditionItem> =
        JsonUtils.array(data).mapNotNull(::map).sortedByDescending { it.updatedAt }

    fun detail(data: JsonElement?): RoadConditionItem? = map(data)

    /**
     * Uses the same id, title and alternative-key rules as map, without comments or image, and the
     * same string sort on updatedAt.
     */
    fun myReports(data: JsonElement?): List<RoadReportItem> =
        JsonUtils.array(data).mapNotNull { item ->
            RoadReportItem(
                id = JsonUtils.string(item, "id")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                title = JsonUtils.string(item, "title", "name") ?: return@mapNotNull null,
                content = JsonUtils.string(item, "content", "summary", "description").orEmpty(),
                updatedAt = JsonUtils.string(item, "updatedAt", "updateTime", "createdAt", "createTime").orEmpty(),
                status = JsonUtils.int(item, "status"),
            )
        }.sortedByDescending { it.updatedAt }

    /**
     * Returns null when id is missing or blank after trimming, or when no title key is present;
     * content and updatedAt fall back to empty strings.
     */
    private fun map(data: JsonElement?): RoadConditionItem? {
        val id = JsonUtils.string(data, "id")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Comments come only from discussList on a JSON object; each needs an id and content to be
        // kept, and a missing nickname falls back to a fixed placeholder.
        val comments = JsonUtils.array((data as? JsonObject)?.get("discussList")).mapNotNull { comment ->
            RoadConditionComment(
                id = JsonUtils.string(comment, "id", "commentId")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                nickname = JsonUtils.string(comment, "nickname", "nickName", "userName") ?: "车友",
                content = JsonUtils.string(comment, "content", "comment", "description") ?: return@mapNotNull null,
                createdAt = JsonUtils.string(comment, "createdAt", "createTime").orEmpty(),
                avatarURL = JsonUtils.string(comment, "avatarUrl", "avatarURL", "avatar")
                    ?.let(ImageVariantSelector::normalizeUrl),
            )
        }
        return RoadConditionItem(
            id = id,
            title = JsonUtils.string(data, "title", "name") ?: return null,
            content = JsonUtils.string(data, "content", "summary", "description").orEmpty(),
            imageURL = JsonUtils.string(
                data,
                "imgPath",
                "imagePath",
                "imageUrl",
                "coverImgPath",
                "coverImage",
                "picUrl",
                "path",
                "url",
            )?.let(ImageVariantSelector::normalizeUrl),
            updatedAt = JsonUtils.string(data, "updatedAt", "updateTime", "createdAt", "createTime").orEmpty(),
            comments = comments,
        )
    }
}
