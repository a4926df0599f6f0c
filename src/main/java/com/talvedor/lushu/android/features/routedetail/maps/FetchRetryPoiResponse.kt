/*
 * Builds a POI list request for one route guide and journey type, then sends it through the
 * application's API service and returns the raw backend response.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun fetchRetryPoiResponse(
    model: RouteOverviewMapViewModel,
    guideId: Int,
    journeyType: Int,
    dateId: String?,
): BackendResponse {
    val api = ApiClient.service(model.getApplication())
    val body = buildJsonObject {
        put("routeGuideId", guideId)
        put("poiTypeList", buildJsonArray { })
        put("journeyType", journeyType)
        // The date key is included only when dateId is non-null; otherwise the body omits it.
        dateId?.let { put("dateId", it) }
    }
    return api.poiList(body)
}
