/*
 * Summary figures for the trip plan list, two of which are optional.
 */
package com.talvedor.lushu.android.features.tripplans

internal data class TripPlanListStats(
    val planCount: Int,
    val nearestDepartureDays: Long?,
    val checklistPercent: Int?
)
