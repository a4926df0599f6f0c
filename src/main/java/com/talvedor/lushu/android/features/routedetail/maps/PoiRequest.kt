/*
 * Requests the points of interest for one guide and parses them into RoutePoiPoint values,
 * returning any failure as a Result.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PoiRequest(
    private val api: PtlsApiService,
    private val guideId: Int,
) {
    suspend operator fun invoke(): Result<List<RoutePoiPoint>> = runCatching {
        val body = buildJsonObject {
            put("routeGuideId", guideId)
            // The type filter is sent as an empty array.
            put("poiTypeList", buildJsonArray { })
            put("journeyType", 1)
        }
        val response = api.poiList(body)
        if (!response.isSuccess) {
            // A non-success response throws here, so runCatching returns it as a failure.
            error(response.displayMessage)
        }
        parseRoutePoiPoints(response.data)
    }
}
