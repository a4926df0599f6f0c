/*
 * Suspending call that asks the view model to load more of the Destination group.
 */
package com.talvedor.lushu.android.features.search

internal suspend fun loadMoreDestinationGroup(viewModel: SearchViewModel) {
    viewModel.loadMoreGroup(SearchSuggestionType.Destination)
}
