/*
 * A callable that writes the captured day into addStopDay, replacing any earlier value, for the
 * composables that observe that state.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.MutableState

private class SetAddStopDayAction(
    private val day: TripPlanDayItem,
    private val addStopDay: MutableState<TripPlanDayItem?>,
) : () -> Unit {
    override fun invoke() {
        addStopDay.value = day
    }
}
