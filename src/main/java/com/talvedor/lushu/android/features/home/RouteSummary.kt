/*
 * Builds a route summary from backend JSON, returning null unless publishedRouteCount is present
 * and positive; a missing or non-positive totalWordCount is stored as null.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

data class RouteSummary(
    val publishedRouteCount: Int,
    val totalWordCount: Int? = null,
) {
    companion object {
        fun from(data: JsonElement?): RouteSummary? {
            val count = JsonUtils.int(data, "publishedRouteCount") ?: return null
            if (count <= 0) return null
            return RouteSummary(
                publishedRouteCount = count,
                totalWordCount = JsonUtils.int(data, "totalWordCount")?.takeIf { it > 0 },
            )
        }
    }
}
