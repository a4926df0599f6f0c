/*
 * Immutable value holding a scope id, optional journey and date ids, an integer journey type,
 * track points, POIs and a summary.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameNavigationTarget(
    val scopeId: String,
    val mainJourneyId: String?,
    val dateId: String?,
    val journeyType: Int,
    val polyline: List<DoubleArray>,
    val pois: List<RoutePoiPoint>,
    val summary: String,
)
