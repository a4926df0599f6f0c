/*
 * Holds one elevation-profile sample: distance, height in metres, coordinates, a breakBefore flag
 * and an optional dayDistanceKm.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

data class RouteElevationPoint(
    val distanceKm: Double,
    val elevationM: Double,
    val lat: Double,
    val lng: Double,
    val breakBefore: Boolean,
    val dayDistanceKm: Double? = null,
)
