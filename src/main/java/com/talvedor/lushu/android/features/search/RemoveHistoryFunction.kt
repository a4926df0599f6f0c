/*
 * Callable that passes the keyword it receives straight to the view model's removeHistory.
 */
package com.talvedor.lushu.android.features.search

internal class RemoveHistoryFunction(
    private val viewModel: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.removeHistory(keyword)
    }
}
