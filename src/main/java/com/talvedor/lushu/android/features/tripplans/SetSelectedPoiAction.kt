/*
 * A callable that writes the captured candidate into selectedPoi, replacing any earlier selection,
 * for the composables that observe that state.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.MutableState

private class SetSelectedPoiAction(
    private val candidate: TripPlanPoiCandidate,
    private val selectedPoi: MutableState<TripPlanPoiCandidate?>,
) : () -> Unit {
    override fun invoke() {
        selectedPoi.value = candidate
    }
}
