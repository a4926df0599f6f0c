/*
 * Summarizes a named plan's days; readyCount recounts ready days on every access.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanOverview(
    val planName: String,
    val days: List<TripPlanOverviewDay>,
) {
    val readyCount: Int get() = days.count { it.isReady }
}
