/*
 * Renders one official route from a lazy list as a full-width outlined button tagged with the
 * route id. Clicking hands the shared state holders and the route id to unlockRoute, which does
 * the unlocking and the busy, preview and error updates.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.RouteButtonItem(
    index: Int,
    items: List<Trip40OfficialRoute>,
    coroutineScope: CoroutineScope,
    source: Trip40Catalog,
    busy: MutableState<Boolean>,
    locked: MutableState<Trip40OfficialRoute?>,
    explanation: MutableState<String?>,
    preview: MutableState<Trip40Plan?>,
    error: MutableState<String?>,
) {
    val route = items[index]
    // Remembered per scope, catalog and route, so recomposition reuses the lambda; the state
    // holders are not keys.
    val onClick = remember(coroutineScope, source, route) {
        { unlockRoute(coroutineScope, busy, source, locked, explanation, preview, error, route.id) }
    }
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).testTag("trip40_new_route_${route.id}"),
    ) { Text(route.title) }
}
