/*
 * Add-stop button text for one day. The adding label shows only while the mutation busyKey equals
 * "stop-new-" plus this day's id, for example stop-new-7 for day 7.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun RowScope.StopNewLabel(
    day: TripPlanDayItem,
    mutation: State<TripPlanMutationState>,
) {
    Text(if (mutation.value.busyKey == "stop-new-${day.id}") "添加中" else "添加文字停靠点")
}
