/*
 * Renders the lazy-list entry at an index as a suggestion row, passing the search keyword plus the
 * route, POI and destination callbacks.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlin.Unit

class GroupedSuggestionRowContent(
    private val items: List<Any>,
    private val onRouteClick: (Int) -> Unit,
    private val onPoiClick: (String, PoiEntryContext?) -> Unit,
    private val submitSearch: (String) -> Unit,
    private val state: State<SearchUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Destination clicks go to submitSearch, and a non-SearchSuggestionItem entry makes the
        // cast throw.
        SearchSuggestionRow(
            item = items[index] as SearchSuggestionItem,
            keyword = state.value.keyword,
            onRouteClick = onRouteClick,
            onPoiClick = onPoiClick,
            onDestinationClick = submitSearch,
        )
    }
}
