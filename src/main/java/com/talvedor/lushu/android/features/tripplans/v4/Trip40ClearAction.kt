/*
 * A no-argument callback that first empties a route's checked set. It then calls inspect with that
 * route and the shared busy, error, expanded and locked states.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class Trip40ClearAction(
    private val route: Trip40OfficialRoute,
    private val checked: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val source: Trip40Catalog,
    private val expanded: MutableState<Trip40OfficialRoute?>,
    private val locked: MutableState<Trip40OfficialRoute?>,
) : () -> Unit {
    override fun invoke() { checked.value = emptySet(); inspect(scope, busy, error, source, expanded, locked, route) }
}
