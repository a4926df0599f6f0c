package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private suspend fun loadRecommendedDayMap(
    api: PtlsApiService,
    guideId: Int,
    mainId: String,
    currentDateId: String,
    day: MapGameDay,
): Pair<JourneyDayMapPayload, String?> = coroutineScope {
    // Path 和 POI 两个请求彼此没依赖，所以 async 一并发出。
    //   - Path 失败（非成功响应或点数不足）会直接往上抛。
    //   - POI 失败被吃掉：用空列表继续渲染，并返回一条提示文案。
    val pathDeferred = async {
        api.routeDetailPath(
            buildJsonObject {
                put("routeGuideVersionId", mainId)
                put("routeMainId", currentDateId)
                put("journeyType", day.journeyType)
                put("daySeq", day.dayIndex)
            },
        )
    }
    val poiDeferred = async {
        // runCatching keeps a POI failure inside the Result, so it never cancels the scope or the
        // path request.
        runCatching {
            val response = api.poiList(
                buildJsonObject {
                    put("routeGuideId", guideId)
                    putJsonArray("poiTypeList") {}
                    put("journeyType", day.journeyType)
                    put("dateId", currentDateId)
                },
            )
            // A non-success response is thrown here so it becomes a failed Result and takes the
            // same fallback as a network error.
            if (!response.isSuccess()) {
                throw IllegalStateException(response.displayMessage)
            }
            parseRoutePoiPoints(response.data)
        }
    }

    // Awaiting the path first means a path failure throws out of coroutineScope, which also
    // cancels the still-running POI request.
    val pathResponse = pathDeferred.await()
    if (!pathResponse.isSuccess()) {
        throw BackendFailureException(pathResponse.code, pathResponse.displayMessage)
    }
    val points = RoutePathParser.coords(pathResponse.data)
    // A route line needs at least two coordinates.
    if (points.size < 2) {
        throw IllegalStateException("第 ${day.dayIndex} 天的路线还没准备好")
    }
    val poiResult = poiDeferred.await()
    val pois = poiResult.getOrElse { emptyList() }
    // Null when POIs loaded.
    val warning = poiResult.exceptionOrNull()?.let {
        userVisibleMessage(it, "游玩点没加载出来")
    }
    JourneyDayMapPayload(points, pois) to warning
}
