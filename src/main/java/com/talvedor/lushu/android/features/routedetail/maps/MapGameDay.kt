/*
 * Holds one route day's ids, order, journey type, display texts and optional POI count.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameDay(
    val id: String,
    val dateId: String?,
    val dayIndex: Int,
    val journeyType: Int,
    val title: String,
    val mileageText: String,
    val drivingDurationText: String,
    val poiCount: Int? = null
)
