/*
 * Converts a JSON payload into one page of the user's place comments. Entries without an id are
 * skipped, a missing title gets a placeholder, and missing content or status become empty strings.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object MyPoiCommentMapper {
    fun map(data: JsonElement?): MyPoiCommentPage {
        // Throws when the payload is null or not an object, rather than returning an empty page.
        val root = data as? JsonObject ?: error("留言数据不可用")
        val comments = JsonUtils.array(root["list"]).mapNotNull { item ->
            val id = JsonUtils.string(item, "id") ?: return@mapNotNull null
            // Prefer the image list; fall back to the single image path when the list is empty.
            val imagePaths = JsonUtils.array((item as? JsonObject)?.get("imgPaths"))
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
                .ifEmpty { listOfNotNull(JsonUtils.string(item, "imgPath")?.takeIf(String::isNotBlank)) }
            MyPoiComment(
                id = id,
                title = JsonUtils.string(item, "poiTitle") ?: "地点已不可用",
                content = JsonUtils.string(item, "content").orEmpty(),
                status = JsonUtils.string(item, "status").orEmpty(),
                images = imagePaths,
            )
        }
        // A missing page or totalPages defaults to 1, so such a response reads as a single page.
        return MyPoiCommentPage(
            items = comments,
            page = JsonUtils.int(root, "page") ?: 1,
            totalPages = JsonUtils.int(root, "totalPages") ?: 1,
        )
    }
}
