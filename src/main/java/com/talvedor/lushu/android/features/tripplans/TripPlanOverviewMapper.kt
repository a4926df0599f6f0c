/*
 * Turns a loosely shaped JSON trip-plan response into a TripPlanOverview, accepting several alias
 * keys for each field. It removes one envelope level, then builds one day from each entry of the
 * first non-empty day array. Entries without a numeric id are dropped. Each day also takes its
 * unrouted stops from the same entry, and the days are finally ordered by day index.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object TripPlanOverviewMapper {
    fun map(data: JsonElement?): TripPlanOverview {
        val root = unwrap(data)
        // Uses the root itself when there is no object under plan, so a flat response still yields
        // a plan name.
        val plan = root?.get("plan") as? JsonObject ?: root
        // Days are read from the root, not from plan, and the first listed key that holds a
        // non-empty array wins.
        val days = firstArray(root, "days", "dayList", "routes")
            .mapIndexedNotNull { index, value ->
                val id = JsonUtils.string(value, "dayId", "day_id", "id", "planDayId", "plan_day_id")
                    ?.toLongOrNull() ?: return@mapIndexedNotNull null
                val polyline = TripPlanPolyline.coords(
                    value.firstValue("polyline", "routePolyline", "route_polyline", "path", "routePath", "route_path", "points"),
                )
                val status = JsonUtils.string(value, "routeStatus", "route_status").orEmpty()
                // A day is ready only when its status equals ready in any letter case and the
                // polyline has at least two points, which is enough to draw a line.
                val ready = status.equals("ready", ignoreCase = true) && polyline.size >= 2
                val stopCount = JsonUtils.int(value, "stopCount", "stop_count")
                // The day index defaults to the one-based array position. The center uses the
                // given coordinates only when both are present and non-zero. Otherwise it takes
                // the middle polyline point, such as index 2 of 5 points, or null for an empty
                // polyline.
                TripPlanOverviewDay(
                    id = id,
                    dayIndex = JsonUtils.int(value, "dayNo", "day_no", "dayIndex", "day_index") ?: index + 1,
                    title = JsonUtils.string(value, "dayTitle", "day_title", "title", "name") ?: "第 ${index + 1} 天",
                    routeStatus = status,
                    polyline = polyline,
                    center = JsonUtils.double(value, "centerLat", "center_lat", "latitude", "lat")?.let { latitude ->
                        JsonUtils.double(value, "centerLng", "center_lng", "longitude", "lng")?.let { longitude ->
                            if (latitude != 0.0 && longitude != 0.0) doubleArrayOf(latitude, longitude) else null
                        }
                    } ?: polyline.getOrNull(polyline.size / 2),
                    unroutedStops = unroutedStops(value),
                    distanceMeters = JsonUtils.double(value, "distance"),
                    durationSeconds = JsonUtils.double(value, "duration"),
                    // Ready days prefer the effective count; other days prefer the raw stop count.
                    stopCount = if (ready) {
                        JsonUtils.int(value, "effectiveStopCount", "effective_stop_count") ?: stopCount
                    } else {
                        stopCount ?: JsonUtils.int(value, "effectiveStopCount", "effective_stop_count")
                    },
                )
            }
            .sortedBy { it.dayIndex }
        // The sort above is stable, so days with equal indexes keep their array order.
        return TripPlanOverview(
            planName = JsonUtils.string(plan, "planName", "plan_name", "name", "title") ?: "我的出行计划",
            days = days,
        )
    }

    /**
     * Returns an empty list when the day id does not parse, and drops each stop that lacks a stop
     * id, longitude or latitude.
     */
    private fun unroutedStops(item: JsonElement): List<UnroutedStop> {
        val dayId = JsonUtils.string(item, "dayId", "day_id", "id", "planDayId", "plan_day_id")?.toLongOrNull()
            ?: return emptyList()
        return JsonUtils.array(item.firstValue("unroutedStops", "unrouted_stops"))
            .mapIndexedNotNull { index, value ->
                val stopId = JsonUtils.string(value, "stopId", "stop_id") ?: return@mapIndexedNotNull null
                val longitude = JsonUtils.double(value, "longitude", "lng") ?: return@mapIndexedNotNull null
                val latitude = JsonUtils.double(value, "latitude", "lat") ?: return@mapIndexedNotNull null
                // Sort order defaults to the array position, and ties are broken by comparing stop
                // ids as strings. Navigation is enabled by any non-zero integer and also when the
                // field is absent.
                UnroutedStop(
                    stopId = stopId,
                    dayId = dayId,
                    title = JsonUtils.string(value, "title", "name") ?: "停靠点",
                    longitude = longitude,
                    latitude = latitude,
                    sortOrder = JsonUtils.int(value, "sortOrder", "sort_order") ?: index,
                    navigationEnabled = JsonUtils.int(value, "navigationEnabled", "navigation_enabled")?.let { it != 0 } ?: true,
                )
            }
            .sortedWith(compareBy<UnroutedStop>({ it.sortOrder }, { it.stopId }))
    }

    /**
     * Removes only one envelope level: the first of data, result, payload or map that holds an
     * object, or else the object itself. A non-object gives null.
     */
    private fun unwrap(data: JsonElement?): JsonObject? {
        val source = data as? JsonObject ?: return null
        return listOf("data", "result", "payload", "map").firstNotNullOfOrNull { key ->
            source[key] as? JsonObject
        } ?: source
    }

    private fun firstArray(objectData: JsonObject?, vararg keys: String): List<JsonElement> {
        keys.forEach { key ->
            val value = JsonUtils.array(objectData?.get(key))
            if (value.isNotEmpty()) return value
        }
        return emptyList()
    }

    /**
     * A key that is present with a JSON null value still counts as found and ends the search.
     */
    private fun JsonElement.firstValue(vararg keys: String): JsonElement? {
        val source = this as? JsonObject ?: return null
        return keys.firstNotNullOfOrNull { key -> source[key] }
    }
}
