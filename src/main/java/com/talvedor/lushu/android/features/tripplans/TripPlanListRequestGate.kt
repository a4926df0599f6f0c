/*
 * Stamps plan list requests with a generation number and a token, then checks whether a request is
 * still the current one.
 */
package com.talvedor.lushu.android.features.tripplans

internal class TripPlanListRequestGate(
    private val readToken: () -> String?
) {
    private var generation: Long = 0L

    fun begin(): TripPlanListRequest? {
        // The number goes up even when begin returns null, so every earlier request stops being
        // current.
        generation += 1L
        val token = readToken()?.ifBlank { null } ?: return null
        return TripPlanListRequest(generation = generation, token = token)
    }

    fun isCurrent(request: TripPlanListRequest): Boolean {
        return request.generation == generation && readToken() == request.token
    }
}
