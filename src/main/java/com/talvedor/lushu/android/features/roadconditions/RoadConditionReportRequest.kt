/*
 * Builds the JSON body for submitting a road-condition report, trimming title and content and
 * sending the type's wire value.
 */
package com.talvedor.lushu.android.features.roadconditions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object RoadConditionReportRequest {
    fun body(
        title: String,
        content: String,
        type: RoadReportType,
        imagePaths: List<String>,
        address: String = "",
    ): JsonObject {
        return buildJsonObject {
            put("title", title.trim())
            put("content", content.trim())
            // Paths are sent as one comma-joined string; an empty list gives an empty string.
            put("imgPath", imagePaths.joinToString(","))
            put("type", type.wireValue)
            put("address", address)
        }
    }
}
