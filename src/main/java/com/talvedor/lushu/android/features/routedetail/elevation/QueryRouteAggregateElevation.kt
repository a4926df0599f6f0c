/*
 * Fetches one route's elevation profile through the API service, unwraps its payload, and maps it
 * with the route id into a RouteAggregateElevation.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun queryRouteAggregateElevation(api: PtlsApiService, routeId: Int): RouteAggregateElevation {
    val data = api.routeElevationProfile(routeId).dataOrThrow()
    // Mapping runs off the caller's dispatcher.
    return withContext(Dispatchers.Default) {
        RouteAggregateElevationMapper.map(data, routeId)
    }
}
