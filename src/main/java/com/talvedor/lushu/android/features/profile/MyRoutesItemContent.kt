/*
 * Draws one route row per list index, reporting the row's guideId on click, and triggers paging
 * from the current MyRoutesState as rows near the end.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

internal class MyRoutesItemContent(
    private val items: List<MyRouteItem>,
    private val onRouteClick: (Int) -> Unit,
    private val viewModel: MyRoutesViewModel,
    private val stateDelegate: State<MyRoutesState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MyRouteRow(
            item = item,
            onClick = { onRouteClick(item.guideId) },
        )
        val state = stateDelegate.value
        // Request the next page once one of the last three rows is shown
        if (index >= state.items.lastIndex - 2 && state.canLoadMore) {
            // Keyed by index, so each row's composition launches loadNextPage once; with 10 items,
            // lastIndex is 9 and rows 7 to 9 trigger it.
            LaunchedEffect(index) { viewModel.loadNextPage() }
        }
    }
}
