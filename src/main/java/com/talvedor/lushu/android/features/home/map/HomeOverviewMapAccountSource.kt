/*
 * Declares the backend calls the home overview map makes, each taking an explicit token and
 * returning a BackendResponse.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.network.BackendResponse

internal interface HomeOverviewMapAccountSource {
    suspend fun nearby(lat: Double, lng: Double, token: String): BackendResponse
    suspend fun profile(token: String): BackendResponse
    suspend fun bounds(bounds: MapViewportBounds, token: String): BackendResponse
    /**
     * segmentedPath and poiInfo default to a response with code -1, so an implementation can leave
     * them out, while nearby, profile and bounds must be implemented.
     */
    suspend fun segmentedPath(journeyId: String, token: String): BackendResponse =
        BackendResponse(code = -1)
    suspend fun poiInfo(pointId: String, token: String): BackendResponse =
        BackendResponse(code = -1)
}
