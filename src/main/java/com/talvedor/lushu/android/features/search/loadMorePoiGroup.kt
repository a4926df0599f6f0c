/*
 * Suspending call that asks the view model to load more of the Poi group.
 */
package com.talvedor.lushu.android.features.search

internal suspend fun loadMorePoiGroup(viewModel: SearchViewModel) {
    viewModel.loadMoreGroup(SearchSuggestionType.Poi)
}
