/*
 * Describes why a route could not be built and which stop-to-stop segment failed. It turns known
 * reason codes into Chinese user text and stop ids into readable titles.
 */
package com.talvedor.lushu.android.features.tripplans

import java.util.Locale

data class TripPlanRouteFailure(
    val message: String,
    val reasonCode: String? = null,
    val fromStopId: String? = null,
    val toStopId: String? = null,
) {
    val blockedStopIds: Set<String>
        get() = setOfNotNull(fromStopId, toStopId)

    /**
     * Codes are lowercased with Locale.ROOT, so "TIMEOUT" matches too. A null or unknown code
     * falls back to the raw message.
     */
    fun reasonText(): String = when (reasonCode?.lowercase(Locale.ROOT)) {
        "off_network", "no_road", "no_route" -> "点位不在可通行的道路上"
        "road_closed", "closure", "closed_road" -> "道路封闭"
        "route_timeout", "timeout" -> "路线计算超时"
        else -> message
    }

    fun segmentText(stops: List<TripPlanPolyline.Stop>): String? {
        if (fromStopId == null && toStopId == null) return null
        val byId = stops.associate { it.id to it.title }
        // An id with no matching stop is shown as is. For example, a stop titled A and an unknown
        // id s9 give "A → s9".
        return listOfNotNull(fromStopId?.let { byId[it] ?: it }, toStopId?.let { byId[it] ?: it })
            .joinToString(" → ")
            .ifBlank { null }
    }
}
