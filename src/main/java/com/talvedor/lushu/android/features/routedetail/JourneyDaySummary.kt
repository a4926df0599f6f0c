/*
 * Per-day summary in which every field may be null except metricsAvailable and locked, which every
 * caller must supply.
 */
package com.talvedor.lushu.android.features.routedetail

data class JourneyDaySummary(
    val journeyId: Long?,
    val dayIndex: Int?,
    val dateId: Int?,
    val title: String?,
    val durationText: String?,
    val distanceMeters: Long?,
    val poiCount: Int?,
    val guideWordCount: Long?,
    val metricsAvailable: Boolean,
    val locked: Boolean
)
