/*
 * A callable that passes the captured plan id and then the day id, in that order, to
 * onDayMapClick.
 */
package com.talvedor.lushu.android.features.tripplans

private class DayMapClickAction(
    private val onDayMapClick: (Long, Long) -> Unit,
    private val plan: TripPlanItem,
    private val day: TripPlanDayItem,
) : () -> Unit {
    override fun invoke() {
        onDayMapClick(plan.id, day.id)
    }
}
