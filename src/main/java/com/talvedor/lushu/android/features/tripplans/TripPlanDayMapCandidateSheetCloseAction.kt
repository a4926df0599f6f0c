/*
 * Adapts closeCandidates into a Function0 so a sheet close handler can hold it.
 */
package com.talvedor.lushu.android.features.tripplans

private class TripPlanDayMapCandidateSheetCloseAction(
    private val viewModel: TripPlanDayMapViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeCandidates()
    }
}
