/*
 * Callable with no arguments that hands each call to the view model's clearHistory.
 */
package com.talvedor.lushu.android.features.search

internal class ClearHistoryFunction(
    private val viewModel: SearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
