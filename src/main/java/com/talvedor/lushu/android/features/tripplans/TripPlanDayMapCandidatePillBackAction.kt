/*
 * Wraps the view model's closeCandidates call as a no-argument function for a back action.
 */
package com.talvedor.lushu.android.features.tripplans

private class TripPlanDayMapCandidatePillBackAction(
    private val viewModel: TripPlanDayMapViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeCandidates()
    }
}
