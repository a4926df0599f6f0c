/*
 * Fetches the points of interest for a guide and journey type, picking the authenticated or the
 * unauthenticated endpoint from the access policy, then parses the response data into
 * RoutePoiPoint values. Both request bodies carry the same fields with an empty type list, and
 * only how journeyType is encoded differs. Failures, including an unsuccessful response, come back
 * as a failed Result instead of being thrown.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class RoutePoiRequest(
    private val policy: RouteMapAccessPolicy,
    private val api: PtlsApiService,
    private val guideId: Int,
    private val journeyType: Int,
    private val dateId: String?,
) {
    suspend operator fun invoke(): Result<List<RoutePoiPoint>> {
        return runCatching {
            val response = if (policy.usesAuthenticatedPoiAPI) {
                api.poiList(
                    buildJsonObject {
                        put("routeGuideId", guideId)
                        put("poiTypeList", JsonArray(emptyList()))
                        put("journeyType", journeyType)
                        // When dateId is null the key is left out of the body entirely rather than
                        // sent as JSON null.
                        dateId?.let { put("dateId", it) }
                    },
                )
            } else {
                // The unauthenticated endpoint expects journeyType as a string
                api.poiListNoLogin(
                    buildJsonObject {
                        put("routeGuideId", guideId)
                        put("poiTypeList", JsonArray(emptyList()))
                        put("journeyType", journeyType.toString())
                        dateId?.let { put("dateId", it) }
                    },
                )
            }
            // A response flagged unsuccessful is raised as an IllegalStateException holding its
            // display message, which runCatching turns into the failed Result.
            if (!response.isSuccess) throw IllegalStateException(response.displayMessage.toString())
            parseRoutePoiPoints(response.data)
        }
    }
}
