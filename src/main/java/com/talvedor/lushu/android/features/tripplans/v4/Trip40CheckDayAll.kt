/*
 * Wraps one route day and its shared checked, busy, expanded and error states as a no-argument
 * callback that runs the checkDay extension on the given scope.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class Trip40CheckDayAll(
    private val route: Trip40OfficialRoute,
    private val day: Trip40Day,
    private val scope: CoroutineScope,
    private val checked: MutableState<Set<String>>,
    private val source: Trip40Catalog,
    private val busy: MutableState<Boolean>,
    private val expanded: MutableState<Trip40OfficialRoute?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = scope.checkDay(checked, source, busy, expanded, error, route, day)
}
