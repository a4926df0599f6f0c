/*
 * Holds a journey's day items together with a total count and an optional locked summary.
 */
package com.talvedor.lushu.android.features.routedetail

data class RouteMinorJourney(val days: List<JourneyDayItem>, val totalCount: Int, val lockedSummary: JourneyLockedSummary? = null) {
    /**
     * Recomputed on every read, in list order.
     */
    val lockedDayNumbers: List<Int> get() = days.filter { it.locked }.map { it.dayIndex }
}
