/*
 * A callable that asks the view model to move the stop at index within the captured day by an
 * offset of +1.
 */
package com.talvedor.lushu.android.features.tripplans

private class MoveStopDownAction(
    private val viewModel: TripPlanDetailViewModel,
    private val plan: TripPlanItem,
    private val day: TripPlanDayItem,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.moveStop(plan.id, day, index, 1)
    }
}
