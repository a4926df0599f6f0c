package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads one niche day's route. A path failure aborts the load, while a POI failure only sets
 * poiFailed.
 */
private suspend fun loadNicheRouteResult(
    scope: CoroutineScope,
    item: MapGameDay,
    api: PtlsApiService,
    guideId: Int,
): RouteOverviewMapViewModel.NicheRouteLoad {
    // The path and POI requests run concurrently, and only the path response decides whether the
    // load succeeds.
    val pathDeferred = scope.async {
        api.getGamePath(
            GamePathRequest(
                points = item.points.map { it.toGamePathPointRequest() },
            ),
        )
    }
    val poiDeferred = scope.async {
        runCatching {
            // With fewer than two points no POI request is made and the POI list is empty.
            if (item.points.size >= 2) {
                api.getDayPoi(guideId, item.day)
            } else {
                emptyList()
            }
        }
    }

    val pathResponse = pathDeferred.await()
    if (!pathResponse.isSuccess) {
        throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
    }
    val coords = RoutePathParser.coords(pathResponse.data)
    val poiResult = poiDeferred.await()
    // A failed POI request still yields a route; the failure is reported separately.
    val route = nicheRouteFrom(
        day = item,
        coords = coords,
        pois = poiResult.getOrElse { emptyList() },
    ) ?: error("小众玩法「${item.title}」的路线还没准备好")
    return RouteOverviewMapViewModel.NicheRouteLoad(
        route = route,
        poiFailed = poiResult.isFailure,
    )
}
