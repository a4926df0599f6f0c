package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun RouteOverviewMapViewModel.loadOverview(
    mainId: String,
    guideId: Int
): RouteOverviewMapViewModel.OverviewLoad =
    coroutineScope {
        val service = ApiClient.service(getApplication())
        // All four requests start at once, but only the path is required to show the map.
        val pathAsync = async { mainPathRequest(service, mainId) }
        val poiAsync = async { mainPoiRequest(service, guideId) }
        val daysAsync = async { mainDayRequest(service, guideId) }
        val nicheAsync = async { mainNicheRequest(service, guideId) }
        val pathResponse = pathAsync.await()
        // Throwing here makes coroutineScope cancel the other three requests still running.
        if (!pathResponse.isSuccess) {
            throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
        }
        val parseStart = MapPerfLog.now()
        val parsedPath = RoutePathParser.parse(pathResponse.data)
        MapPerfLog.step("overview.path", parseStart, "points=${parsedPath.coords.size} days=${parsedPath.daySegments.size}")
        // A line needs at least two points, so a shorter path fails the whole load.
        if (parsedPath.coords.size < 2) error("这条线路的总览地图还没准备好")
        val poiResult = poiAsync.await()
        val dayResult = daysAsync.await()
        val nicheResult = nicheAsync.await()
        // The other three results are Result values, so a failure only empties that section and
        // sets its message.
        val payload = JourneyDayMapPayload(
            coords = parsedPath.coords,
            pois = poiResult.getOrDefault(emptyList())
        )
        RouteOverviewMapViewModel.OverviewLoad(
            payload = payload,
            pins = parsedPath.daySegments.takeIf { it.size >= 2 }.orEmpty(),
            days = dayResult.getOrDefault(emptyList()),
            daysError = dayResult.exceptionOrNull()?.let { userVisibleMessage(it, "行程列表没加载出来") },
            poiError = poiResult.exceptionOrNull()?.let { userVisibleMessage(it, "游玩点没加载出来") },
            niche = nicheResult.getOrNull()?.items.orEmpty(),
            nicheError = nicheResult.fold(
                onSuccess = { it.message },
                onFailure = { userVisibleMessage(it, "小众玩法没加载出来") }
            ),
            nicheJourneyId = nicheResult.getOrNull()?.mainJourneyId
        )
    }
