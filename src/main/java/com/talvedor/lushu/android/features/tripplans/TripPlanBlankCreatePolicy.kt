/*
 * Input rules for blank trip plan creation: clamping the day count, and date checks delegated to
 * TripPlanDatePolicy.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanBlankCreatePolicy {
    fun clampInitialDays(value: Int, maxDays: Int?): Int {
        // A null or non-positive maxDays becomes 1, so value 5 with maxDays 0 gives 1, and with
        // maxDays 3 gives 3.
        val max = maxDays?.coerceAtLeast(1) ?: 1
        return value.coerceIn(1, max)
    }

    fun validateDateRange(startDate: String, endDate: String): String? {
        return TripPlanDatePolicy.rangeError(startDate, endDate)
    }
}
