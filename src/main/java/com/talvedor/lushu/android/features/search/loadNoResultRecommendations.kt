/*
 * Suspending wrapper that calls the view model's loadNoResultRecommendations from a coroutine.
 */
package com.talvedor.lushu.android.features.search

internal suspend fun loadNoResultRecommendations(viewModel: SearchViewModel) {
    viewModel.loadNoResultRecommendations()
}
