/*
 * Turns a JSON object's "metrics" child into RouteCardMetrics. It returns null when that child is
 * absent or not an object, is not flagged available, or any required integer comes back null. Only
 * version may be null.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object RouteCardMetricsMapper {
    fun parse(element: JsonElement?): RouteCardMetrics? {
        val metrics = (element as? JsonObject)?.get("metrics") as? JsonObject ?: return null
        // Only an explicit true passes, so a null or false "available" both return null.
        if (JsonUtils.bool(metrics, "available") != true) return null

        return RouteCardMetrics(
            routeId = JsonUtils.int(metrics, "routeId") ?: return null,
            distanceMeters = JsonUtils.int(metrics, "distanceMeters") ?: return null,
            dayCount = JsonUtils.int(metrics, "dayCount") ?: return null,
            poiCount = JsonUtils.int(metrics, "poiCount") ?: return null,
            guideWordCount = JsonUtils.int(metrics, "guideWordCount") ?: return null,
            version = JsonUtils.string(metrics, "version")
        )
    }
}
