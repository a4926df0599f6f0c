/*
 * Holds one plan day's route geometry, status and optional totals.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanOverviewDay(
    val id: Long,
    val dayIndex: Int,
    val title: String,
    val routeStatus: String,
    val polyline: List<DoubleArray>,
    val center: DoubleArray?,
    val unroutedStops: List<UnroutedStop> = emptyList(),
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null,
    val stopCount: Int? = null,
) {
    /**
     * Needs status "ready" in any letter case plus two or more polyline points, so "READY" with
     * one point is false.
     */
    val isReady: Boolean get() = routeStatus.equals("ready", ignoreCase = true) && polyline.size >= 2
}
