/*
 * Asks for more photos once the pager reaches one of the last three pages.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.pager.PagerState

internal fun loadMoreIfNearEnd(
    pagerState: PagerState,
    photos: List<RoutePhoto>,
    onLoadMore: () -> Unit
) {
    // With 10 photos the last index is 9, so pages 7, 8 and 9 trigger the callback; an empty list
    // gives -3, so page 0 triggers it too.
    if (pagerState.currentPage >= photos.lastIndex - 2) {
        onLoadMore()
    }
}
