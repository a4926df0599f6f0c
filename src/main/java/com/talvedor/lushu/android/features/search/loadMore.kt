/*
 * Suspending wrapper, so it must run in a coroutine, that calls viewModel.loadMore.
 */
package com.talvedor.lushu.android.features.search

internal suspend fun loadMore(viewModel: SearchViewModel) {
    viewModel.loadMore()
}
