/*
 * Renders one photo of the staggered wall by index, writing taps into the shared selected index
 * and starting paging when the item is near the end of the loaded photos.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PhotoWallItemContent(
    private val items: List<RoutePhoto>,
    private val state: PhotoWallState,
    private val onLoadMore: () -> Unit,
    private val selectedIndex: MutableIntState,
) {
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val photo = items[index]
        // Remembered per index so recomposition reuses the same onSelect lambda.
        val selectPhoto =
            remember(index) {
                {
                    selectedIndex.intValue = index
                    Unit
                }
            }
        WaterfallPhoto(photo = photo, index = index, onSelect = selectPhoto)
        // Request the next page once one of the last few photos is composed.
        if (index >= state.photos.lastIndex - 3 && state.canLoadMore) {
            val loadMore: suspend CoroutineScope.() -> Unit = remember(onLoadMore) { { onLoadMore() } }
            // With 20 loaded photos lastIndex is 19, so indices 16 to 19 qualify; keyed on index,
            // each of them calls onLoadMore once when it enters composition.
            LaunchedEffect(index, loadMore)
        }
    }
}
