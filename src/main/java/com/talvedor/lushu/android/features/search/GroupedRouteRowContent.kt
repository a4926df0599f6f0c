/*
 * Renders the lazy-list entry at an index as a route result row, passing the shared state's
 * keyword and a click action tied to that route.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.Unit

class GroupedRouteRowContent(
    private val items: List<Any>,
    private val onRouteClick: (Int) -> Unit,
    private val state: State<SearchUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The entry must be a SearchRouteItem, or the cast below throws.
        val item = items[index]
        SearchResultRow(
            item = item as SearchRouteItem,
            keyword = state.value.keyword,
            onClick =
                remember(
                    onRouteClick,
                    item,
                ) {
                    // Rebuilt only when the callback or item changes, so recomposition reuses it.
                    RouteItemClickAction(
                        onRouteClick,
                        item,
                    )
                },
        )
    }
}
