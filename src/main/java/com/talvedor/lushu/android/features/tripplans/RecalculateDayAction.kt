/*
 * A callable that runs recalculateDay on the view model, passing it the captured plan and day
 * items.
 */
package com.talvedor.lushu.android.features.tripplans

private class RecalculateDayAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val day: TripPlanDayItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.recalculateDay(plan, day)
    }
}
