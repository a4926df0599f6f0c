/*
 * Counts the stops that join a day's route and checks that count against the limit of 2 to
 * MAX_ROUTE_STOPS, while moveStop shifts one stop by a signed offset.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.features.tripplans.TripPlanPolyline.Stop

object TripPlanWorkbenchPolicy {
    const val MAX_ROUTE_STOPS: Int = 18

    /**
     * A stop counts when its lowercased status is neither backup nor skipped and its id is
     * non-blank without the stop- prefix.
     */
    fun dayRouteStopCount(day: TripPlanDayItem): Int =
        day.stops.count { stop ->
            stop.status.lowercase() !in setOf("backup", "skipped") &&
                stop.id.isNotBlank() &&
                !stop.id.startsWith("stop-")
        }

    fun dayOverLimit(day: TripPlanDayItem): Boolean =
        dayRouteStopCount(day) > MAX_ROUTE_STOPS

    /**
     * Same rule applied to polyline stops; a null stopStatus passes, and ids keep list order.
     */
    fun routeStopIds(stops: List<Stop>): List<String> =
        stops
            .filter { stop -> stop.stopStatus?.lowercase() !in setOf("backup", "skipped") }
            .map(Stop::id)
            .filter { stopId -> stopId.isNotBlank() && !stopId.startsWith("stop-") }

    fun validateRoute(stops: List<Stop>): String? {
        val routeCount = routeStopIds(stops).size
        return when {
            routeCount == 0 || routeCount == 1 -> "至少需要 2 个加入路线的点"
            routeCount in 2..MAX_ROUTE_STOPS -> null
            else -> "加入路线的点不能超过 $MAX_ROUTE_STOPS 个"
        }
    }

    fun missingRouteStopCount(stops: List<Stop>): Int =
        (2 - routeStopIds(stops).size).coerceAtLeast(0)

    /**
     * Ids past the first 18 in order, so 20 route ids yield the last 2.
     */
    fun overflowRouteStopIds(stops: List<Stop>): List<String> =
        routeStopIds(stops).drop(MAX_ROUTE_STOPS)

    fun moveStop(stops: List<Stop>, stopId: String, delta: Int): List<Stop> {
        val index = stops.indexOfFirst { it.id == stopId }
        val target = index + delta
        if (index == -1 || target !in stops.indices) return stops
        return stops.toMutableList().apply {
            add(target, removeAt(index))
        }
    }
}
