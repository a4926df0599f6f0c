/*
 * A callable that stores the captured day in editDay, replacing any earlier value, so composables
 * reading that state recompose.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.MutableState

internal class EditDayAction(
    private val day: TripPlanDayItem,
    private val editDay: MutableState<TripPlanDayItem?>,
) : () -> Unit {
    override fun invoke() {
        editDay.value = day
    }
}
