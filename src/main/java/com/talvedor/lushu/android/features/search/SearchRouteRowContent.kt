/*
 * Renders a lazy-list entry by index as a route result row, using the shared search state's
 * keyword and a RouteClickAction for that route.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.Unit

class SearchRouteRowContent(
    private val items: List<Any>,
    private val onRouteClick: (Int) -> Unit,
    private val state: State<SearchUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast below throws if this entry is not a SearchRouteItem.
        val item = items[index]
        SearchResultRow(
            item = item as SearchRouteItem,
            keyword = state.value.keyword,
            onClick =
                remember(
                    onRouteClick,
                    item,
                ) {
                    // remember reuses this action until the callback or item changes.
                    RouteClickAction(
                        onRouteClick,
                        item,
                    )
                },
        )
    }
}
