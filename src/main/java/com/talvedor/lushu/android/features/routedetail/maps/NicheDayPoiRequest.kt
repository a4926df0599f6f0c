/*
 * Loads one niche-play day's points of interest from the backend; a missing schedule id, a
 * rejected reply or any thrown error becomes a failed Result instead of propagating.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun poiRequest(
    service: PtlsApiService,
    guideId: Int,
    day: MapGameDay
): Result<List<RoutePoiPoint>> =
    runCatching {
        // A null or blank dateId fails here, before any request is sent.
        val canonical = day.dateId.orEmpty()
            .ifBlank {
                error("小众玩法「${day.title}」缺少日程信息，游玩点没加载出来")
            }
        val response = service.poiList(
            buildJsonObject {
                put("routeGuideId", guideId)
                put("poiTypeList", buildJsonArray {})
                put("journeyType", 2)
                put("dateId", canonical)
            }
        )
        if (!response.isSuccess) error(response.displayMessage)
        parseRoutePoiPoints(response.data)
    }
