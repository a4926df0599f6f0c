/*
 * Holds a route's distance in kilometres and its elevation range in metres.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

data class RouteElevationSummary(
    val distanceKm: Double,
    val minElevationM: Double,
    val maxElevationM: Double,
)
