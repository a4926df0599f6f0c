/*
 * Filters a day's stops to route-ready ids, checks the count is between 2 and 18, and maps route
 * status strings to messages.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanRoutePolicy {
    // Ids of stops marked "planned" or "go", minus blank ids and ids starting with "stop-".
    fun orderedRouteStopIds(stops: List<TripPlanStopItem>): List<String> =
        stops
            .filter { it.status.lowercase() in setOf("planned", "go") }
            .map { it.id }
            .filter { it.isNotBlank() && !it.startsWith("stop-") }

    /**
     * Returns null when valid; for example, 1 or 19 ids yield a message, while 2 to 18 pass.
     */
    fun validateStopCount(stopIds: List<String>): String? =
        when {
            stopIds.size < 2 -> "当天至少需要 2 个加入路线的点"
            stopIds.size > 18 -> "当天点位过多，请进地图精简"
            else -> null
        }

    /**
     * Matching ignores case; "ready" gives an empty string, and unknown statuses get a fallback
     * message.
     */
    fun routeStatusMessage(status: String): String =
        when (status.lowercase()) {
            "ready" -> ""
            "pending", "planning" -> "路线仍在生成中"
            "failed", "error" -> "路线生成失败"
            else -> "路线状态待确认"
        }
}
