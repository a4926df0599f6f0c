package com.talvedor.lushu.android.features.home.map

import android.app.Application
import com.talvedor.lushu.android.core.map.MapViewportBounds
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken

/**
 * This class is private, so it can be created only inside this file.
 */
private class ApiHomeOverviewMapAccountSource(
    private val application: Application,
) : HomeOverviewMapAccountSource {
    /**
     * The search radius and rating floor are fixed here, so every nearby request uses 200 km and
     * minRating 50.
     */
    override suspend fun nearby(lat: Double, lng: Double, token: String): BackendResponse =
        ApiClient.service(application).nearbyRoutes(
            lat = lat,
            lng = lng,
            radiusKm = 200,
            minRating = 50,
            token = ExplicitAuthToken(token),
        )

    /**
     * The service is looked up from application on every call, not held in a field.
     */
    override suspend fun segmentedPath(journeyId: String, token: String): BackendResponse =
        ApiClient.service(application).pathCoordinates(
            journeyId = journeyId,
            token = ExplicitAuthToken(token),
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
            token = ExplicitAuthToken(token),
        )

    /**
     * This is the only call that passes allowMissingAccount = true. The others use the plain
     * ExplicitAuthToken.
     */
    override suspend fun poiInfo(pointId: String, token: String): BackendResponse =
        ApiClient.service(application).poiInfo(
            id = pointId,
            token = ExplicitAuthToken(token, allowMissingAccount = true),
        )
}
