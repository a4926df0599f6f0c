package com.talvedor.lushu.android.features.home.map

import android.app.Application
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

/**
 * The live account source; the view model's default constructor creates it.
 */
internal class ApiHomeOverviewMapAccountSource(
    private val application: Application,
) : HomeOverviewMapAccountSource {
    /**
     * The search radius and limit are fixed here, so every nearby request uses 200 km and
     * limit 50.
     */
    override suspend fun nearby(lat: Double, lng: Double, token: String): BackendResponse =
        ApiClient.service(application).nearbyRoutes(
            lat = lat,
            lng = lng,
            radius = 200,
            limit = 50,
            auth = ExplicitAuthToken(token),
        )

    /**
     * The service is looked up from application on every call, not held in a field.
     */
    override suspend fun segmentedPath(journeyId: String, token: String): BackendResponse =
        ApiClient.service(application).pathCoordinates(
            journeyId = journeyId,
            auth = ExplicitAuthToken(token),
        )

    override suspend fun profile(token: String): BackendResponse =
        ApiClient.service(application).userInfoDetail(ExplicitAuthToken(token))

    override suspend fun bounds(bounds: MapViewportBounds, token: String): BackendResponse =
        ApiClient.service(application).mapRoutesByBounds(
            minLat = bounds.minLat,
            maxLat = bounds.maxLat,
            minLng = bounds.minLng,
            maxLng = bounds.maxLng,
            scale = bounds.scale,
            auth = ExplicitAuthToken(token),
        )

    /**
     * This is the only call that passes suppressSessionEvents = true. The others use the plain
     * ExplicitAuthToken.
     */
    override suspend fun poiInfo(pointId: String, token: String): BackendResponse =
        ApiClient.service(application).poiInfo(
            pointId = pointId,
            auth = ExplicitAuthToken(token, suppressSessionEvents = true),
        )
}
