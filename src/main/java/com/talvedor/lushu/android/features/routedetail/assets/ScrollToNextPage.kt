/*
 * Animates to the item after pageIndex, held at the last page: with pageIndex 4 and pageCount 5 it
 * stays on item 4.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNextPage(
    listState: LazyListState,
    pageIndex: Int,
    ready: TextGuideState.Ready
) {
    listState.animateScrollToItem((pageIndex + 1).coerceAtMost(ready.pageCount - 1))
}
