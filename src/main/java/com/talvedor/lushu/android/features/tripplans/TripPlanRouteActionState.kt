/*
 * Tracks a running route action for one day or for all days, plus an optional message.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanRouteActionState(
    val workingDayId: Long? = null,
    val isWorkingAll: Boolean = false,
    val message: String? = null,
) {
    /**
     * True while either a single day or the whole plan is being worked on.
     */
    val isWorking: Boolean
        get() = workingDayId != null || isWorkingAll
}
