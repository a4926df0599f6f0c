/*
 * A callable that asks the detail view model to delete the captured day, passing it the whole plan
 * and day items.
 */
package com.talvedor.lushu.android.features.tripplans

private class DeleteDayAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val day: TripPlanDayItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestDeleteDay(plan, day)
    }
}
