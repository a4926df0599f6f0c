/*
 * Totals for locked days; the mapper nulls both counts unless metrics are available.
 */
package com.talvedor.lushu.android.features.routedetail

data class JourneyLockedSummary(
    val lockedDayCount: Int,
    val metricsAvailable: Boolean,
    val lockedPoiCount: Int?,
    val lockedGuideWordCount: Long?,
)
