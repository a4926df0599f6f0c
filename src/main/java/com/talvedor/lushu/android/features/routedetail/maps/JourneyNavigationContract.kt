/*
 * Builds the JSON body for a navigation request and turns the response's navigationPoints array
 * into navigator points. points drops entries without latitude or longitude. It labels unnamed
 * entries by their position and type.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Navigation request payload and navigation point parsing. */
object JourneyNavigationContract {
  fun payload(mainJourneyId: Int, dateId: String, selectedPoiIds: List<Long>): JsonObject = buildJsonObject {
    put("journeyId", mainJourneyId)
    put("dateId", dateId)
    // Each id becomes a JSON number, kept in list order.
    put("selectedPoiIds", buildJsonArray { selectedPoiIds.forEach { add(JsonPrimitive(it)) } })
  }

  fun points(data: JsonElement?): List<AmapNavigator.NavPoint> {
    // Data that is not an object yields a null lookup, which is passed to JsonUtils.array.
    val items = JsonUtils.array((data as? JsonObject)?.get("navigationPoints"))
    return items.mapIndexedNotNull { index, item ->
      val latitude = JsonUtils.double(item, "latitude") ?: return@mapIndexedNotNull null
      val longitude = JsonUtils.double(item, "longitude") ?: return@mapIndexedNotNull null
      val type = JsonUtils.string(item, "type")
      // Fallback labels use the raw array index, so dropped entries still count. Index 0 is
      // checked first, so a lone item takes the first label. For other entries, type route with
      // index 2 gives number 3.
      val name = JsonUtils.string(item, "poiName") ?: when {
        index == 0 -> "线路起点"
        index == items.lastIndex -> "线路终点"
        type == "route" -> "线路点${index + 1}"
        else -> "导航点${index + 1}"
      }
      // Every point is built with the last argument set to true.
      AmapNavigator.NavPoint(name, latitude, longitude, true)
    }
  }
}
