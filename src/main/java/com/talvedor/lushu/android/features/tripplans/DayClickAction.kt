/*
 * Binds one day to the click callback, passing its id and inverted ready flag.
 */
package com.talvedor.lushu.android.features.tripplans

internal class DayClickAction(
    private val onDayClick: (Long, Boolean) -> Unit,
    private val day: TripPlanOverviewDay,
) : () -> Unit {
    override fun invoke() {
        onDayClick(day.id, !day.isReady)
    }
}
