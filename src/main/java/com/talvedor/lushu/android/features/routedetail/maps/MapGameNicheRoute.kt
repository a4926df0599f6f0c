/*
 * Immutable route record with an id, a title, summary text, track points and POI points.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameNicheRoute(
    val id: String,
    val title: String,
    val summary: String,
    val polyline: List<DoubleArray>,
    val poiPoints: List<RoutePoiPoint>,
)
