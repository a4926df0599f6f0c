/*
 * Holds one day of a trip plan with its stops; distance and duration default to null when the
 * caller omits them.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanDayItem(
    val id: Long,
    val dayIndex: Int,
    val title: String,
    val routeStatus: String,
    val startTime: String,
    val note: String,
    val stops: List<TripPlanStopItem>,
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null,
)
