/*
 * Route button text for one day. The busy label shows only while the route-action state's
 * workingDayId equals this day's id, so work on another day leaves this label idle.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun RowScope.RouteActionLabel(
    day: TripPlanDayItem,
    routeAction: State<TripPlanRouteActionState>,
) {
    val isRouteActionBusy = routeAction.value.workingDayId == day.id
    Text(if (isRouteActionBusy) "正在生成" else "生成当天路线")
}
