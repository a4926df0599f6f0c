/*
 * A Boolean callback for a day's check control that ignores the new value. Every toggle, on or
 * off, runs the same scope.checkDay call for the route and day.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class Trip40DayCheckToggle(
    private val route: Trip40OfficialRoute,
    private val day: Trip40Day,
    private val scope: CoroutineScope,
    private val checked: MutableState<Set<String>>,
    private val source: Trip40Catalog,
    private val busy: MutableState<Boolean>,
    private val expanded: MutableState<Trip40OfficialRoute?>,
    private val error: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = scope.checkDay(checked, source, busy, expanded, error, route, day)
}
