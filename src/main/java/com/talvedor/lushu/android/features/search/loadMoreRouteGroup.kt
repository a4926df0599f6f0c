/*
 * Suspending call that asks the view model to load more of the Route group.
 */
package com.talvedor.lushu.android.features.search

internal suspend fun loadMoreRouteGroup(viewModel: SearchViewModel) {
    viewModel.loadMoreGroup(SearchSuggestionType.Route)
}
