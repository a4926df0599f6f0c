/*
 * Passes each keyword it receives on to the view model's updateKeyword method.
 */
package com.talvedor.lushu.android.features.search

internal class UpdateKeywordFunction(
    private val viewModel: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.updateKeyword(keyword)
    }
}
