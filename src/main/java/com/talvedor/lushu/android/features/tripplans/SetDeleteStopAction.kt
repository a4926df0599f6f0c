/*
 * A callable that stores the captured day and stop together as one Pair in deleteStop. It replaces
 * any earlier pair, so observers always see both values together.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.MutableState

internal class SetDeleteStopAction(
    private val day: TripPlanDayItem,
    private val stop: TripPlanStopItem,
    private val deleteStop: MutableState<Pair<TripPlanDayItem, TripPlanStopItem>?>,
) : () -> Unit {
    override fun invoke() {
        deleteStop.value = day to stop
    }
}
