/*
 * Renders the route at a given index as a full-width outlined button labelled with its title.
 * Tapping the button bumps queryGeneration, empties the query and the checked set, and then passes
 * the route to inspect. inspect runs on the shared coroutine scope with the busy, error, expanded
 * and locked holders. Every state holder comes from the caller, so changes made here show up
 * wherever else those holders are read.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class Trip40RouteItem(
    private val items: List<Trip40OfficialRoute>,
    private val coroutineScope: CoroutineScope,
    private val source: Trip40Catalog,
    private val queryGeneration: MutableIntState,
    private val query: MutableState<String>,
    private val checked: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val expanded: MutableState<Trip40OfficialRoute?>,
    private val locked: MutableState<Trip40OfficialRoute?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val route = items[index]
        // Clears the current query and selection, then inspects the tapped route.
        val onClick = remember(coroutineScope, source, route) {
            {
                // The generation counter goes up on every tap, even when the query is already
                // empty.
                queryGeneration.intValue += 1
                query.value = ""
                checked.value = emptySet()
                // inspect gets the tapped route together with the shared busy, error, expanded and
                // locked holders.
                inspect(
                    scope = coroutineScope,
                    busy = busy,
                    error = error,
                    catalog = source,
                    expanded = expanded,
                    locked = locked,
                    route = route,
                )
            }
        }
        OutlinedButton(
            modifier = Modifier
                .fillMaxWidth(),
            onClick = onClick,
        ) {
            Text(route.title)
        }
    }
}
