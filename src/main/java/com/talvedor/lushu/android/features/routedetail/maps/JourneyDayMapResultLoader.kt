/*
 * Loads one journey day's route polyline and, when the access policy allows, its points of
 * interest, returning both with an optional POI error message. The POI request starts concurrently
 * while the path is fetched, either by journey id or by main journey and date. The policy decides
 * between authenticated and no-login endpoints. Path problems throw, while a failed POI result
 * only produces a message.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class JourneyDayMapResultLoader(
    private val model: JourneyDayMapViewModel,
    private val policy: RouteMapAccessPolicy,
    private val journeyType: Int,
    private val journeyId: String,
    private val mainJourneyId: String?,
    private val dateId: String?,
    private val guideId: Int,
) {
    /**
     * coroutineScope ties the async POI request to this call, so if a path check below throws, the
     * scope cancels the pending POI request before the exception propagates.
     */
    suspend fun load(): Pair<JourneyDayMapPayload, String?> = coroutineScope {
        val client: PtlsApiService = ApiClient.service(model.getApplication())
        val poisDeferred = if (policy.canLoadPOI) {
            async { RoutePoiRequest(policy, client, guideId, journeyType, dateId)() }
        } else {
            null
        }
        var response: BackendResponse? = null
        // Type 2 journeys with a non-blank id fetch by journey id. Otherwise both mainJourneyId
        // and dateId must be non-blank, or response stays null.
        response = if (journeyType == 2 && journeyId.isNotBlank()) {
            if (policy.usesAuthenticatedPathAPI) {
                client.pathCoordinates(journeyId)
            } else {
                client.pathCoordinatesNoLogin(journeyId, journeyType)
            }
        } else if (!mainJourneyId.isNullOrBlank() && !dateId.isNullOrBlank()) {
            val body = buildJsonObject {
                put("mainJourneyId", mainJourneyId)
                put("dateId", dateId)
                put("journeyType", journeyType)
            }
            if (policy.usesAuthenticatedPathAPI) {
                client.journeyDayPath(body)
            } else {
                client.journeyDayPathNoLogin(body)
            }
        } else {
            null
        }
        // Coordinates are read only from a successful response, so a null or failed response
        // yields an empty list.
        var coords = response?.takeIf(BackendResponse::isSuccess)?.data?.let(RoutePathParser::coords).orEmpty()
        // Without login, fall back to the journey's own path when the first request gave no points.
        if (!policy.usesAuthenticatedPathAPI && coords.isEmpty()) {
            // This replaces response, so the null and success checks below judge the fallback
            // request, not the first one.
            response = client.pathCoordinatesNoLogin(journeyId, journeyType)
            coords = response?.takeIf(BackendResponse::isSuccess)?.data?.let(RoutePathParser::coords).orEmpty()
        }
        if (response == null) {
            throw IllegalStateException("这一天的路线信息不完整")
        }
        if (!response.isSuccess) {
            throw BackendFailureException(response.code, response.displayMessage)
        }
        // A drawable line needs at least two points, so zero or one coordinate throws.
        if (coords.size < 2) {
            throw IllegalStateException("这一天的路线还没准备好")
        }
        // Awaited only after the path passes every check.
        val spotsResult = poisDeferred?.await()
        val spots = spotsResult?.getOrNull().orEmpty()
        val payload = JourneyDayMapPayload(polyline = coords, poiPoints = spots)
        // Stays null when POI loading is disabled or succeeded.
        val spotErrorMsg = spotsResult?.exceptionOrNull()?.userVisibleMessage("游玩点没加载出来")
        payload to spotErrorMsg
    }
}
