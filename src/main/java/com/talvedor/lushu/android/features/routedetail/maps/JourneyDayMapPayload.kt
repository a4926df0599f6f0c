/*
 * Polyline as DoubleArray entries alongside the day's POI points.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyDayMapPayload(
    val polyline: List<DoubleArray>,
    val poiPoints: List<RoutePoiPoint>,
)
