/*
 * Animates to the item before pageIndex, never going below 0, so pageIndex 0 stays on item 0.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToPreviousPage(listState: LazyListState, pageIndex: Int) {
    listState.animateScrollToItem((pageIndex - 1).coerceAtLeast(0))
}
