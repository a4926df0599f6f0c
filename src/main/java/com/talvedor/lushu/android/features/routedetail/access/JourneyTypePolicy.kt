/*
 * Resolves a day's journey type, using 1 when it is null, and maps visible types 1 and 2 to helper
 * types 0 and 3; any other value passes through unchanged.
 */
package com.talvedor.lushu.android.features.routedetail.access

object JourneyTypePolicy {
    fun mapJourneyType(day: JourneyDayKey): Int {
        return day.journeyType ?: 1
    }

    fun helperJourneyType(visibleJourneyType: Int): Int {
        return when (visibleJourneyType) {
            1 -> 0
            2 -> 3
            else -> visibleJourneyType
        }
    }
}
