/*
 * Route, journey and day numbers for one metrics request, each checked positive.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyDayMetricsSelection(
    val routeId: Int,
    val journeyId: Int,
    val dayIndex: Int,
)
