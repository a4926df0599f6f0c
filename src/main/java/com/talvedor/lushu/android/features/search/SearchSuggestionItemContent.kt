/*
 * Draws one entry of a lazy list of search suggestions: for the given index it takes that
 * suggestion from items and renders a SearchSuggestionRow with the current keyword and the click
 * callbacks.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SearchSuggestionItemContent(
    private val items: List<SearchSuggestionItem>,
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
        val suggestion = items[index]
        // The keyword is read from the State inside composition, so a new state value recomposes
        // this row. Destination clicks go to submitSearch, and route and POI clicks pass through
        // unchanged.
        SearchSuggestionRow(
            item = suggestion,
            keyword = state.value.keyword,
            onRouteClick = onRouteClick,
            onPoiClick = onPoiClick,
            onDestinationClick = submitSearch,
        )
    }
}
