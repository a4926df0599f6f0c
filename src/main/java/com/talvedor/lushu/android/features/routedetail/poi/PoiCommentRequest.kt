/*
 * Limits comment text by Unicode code points and builds the JSON body for submitting a comment.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PoiCommentRequest {
    fun codePointCount(value: String): Int =
        value.codePointCount(0, value.length)

    /**
     * Cuts at the 200th code point boundary so surrogate pairs such as emoji are never split; a
     * 201-code-point string keeps its first 200.
     */
    fun limitContent(value: String): String {
        if (codePointCount(value) <= 200) return value
        return value.substring(0, value.offsetByCodePoints(0, 200))
    }

    fun body(
        pointId: String,
        content: String,
        imagePaths: List<String>,
        clientRequestId: String,
    ): JsonObject {
        // Throws IllegalArgumentException for more than 9 paths or any duplicate path.
        require(imagePaths.size <= 9 && imagePaths.distinct().size == imagePaths.size)
        return buildJsonObject {
            put("content", content.trim())
            put("imgPath", imagePaths.firstOrNull().orEmpty())
            put("imgPaths", JsonArray(imagePaths.map(::JsonPrimitive)))
            put("poiId", pointId)
            put("clientRequestId", clientRequestId)
        }
    }
}
