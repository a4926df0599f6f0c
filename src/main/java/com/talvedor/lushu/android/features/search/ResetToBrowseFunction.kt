/*
 * Callable with no arguments that calls the view model's resetToBrowse.
 */
package com.talvedor.lushu.android.features.search

internal class ResetToBrowseFunction(
    private val viewModel: SearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetToBrowse()
    }
}
