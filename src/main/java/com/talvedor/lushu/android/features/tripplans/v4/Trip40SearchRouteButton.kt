/*
 * Renders an official route entry of the search list as a full-width outlined button at least 54
 * dp tall. The button is titled by Trip40RouteTitle and carries a test tag containing the route
 * id. Clicking it runs a Trip40ClearAction that shares the caller's checked set, busy flag, error,
 * and expanded and locked route states.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

class Trip40SearchRouteButton(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val source: Trip40Catalog,
    private val checked: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val expanded: MutableState<Trip40OfficialRoute?>,
    private val locked: MutableState<Trip40OfficialRoute?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index] as Trip40OfficialRoute
        // Keyed on scope, source and route, so recomposition reuses one click handler while the
        // same route is shown.
        val onClick = remember(scope, source, item) {
            Trip40ClearAction(item, checked, scope, busy, error, source, expanded, locked)
        }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = Dp(54.0f)).testTag("trip40_pick_route_${item.id}"),
            content = { with(Trip40RouteTitle(item)) { Content() } },
        )
    }
}
