/*
 * A callable that asks the view model to set the captured stop's status to "skipped", passing it
 * the plan id, the day and the stop.
 */
package com.talvedor.lushu.android.features.tripplans

private class SetStopSkippedAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val day: TripPlanDayItem,
    private val stop: TripPlanStopItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.setStopStatus(plan.id, day, stop, "skipped")
    }
}
