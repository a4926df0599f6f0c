/*
 * Builds the JSON body for creating a plan from a route, trimming the text fields taken from the
 * form state.
 */
package com.talvedor.lushu.android.features.tripplans

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object TripPlanCreatePayload {
    fun fromRoute(routeId: Int, state: TripPlanCreateState): JsonObject = buildJsonObject {
        put("routeId", routeId)
        put("planName", state.planName.trim())
        put("startDate", state.startDate.trim())
        put("peopleCount", state.peopleCount)
        put("carCount", state.carCount)
        // The remark is trimmed, then cut to at most 120 characters.
        put("remark", state.remark.trim().take(120))
    }
}
