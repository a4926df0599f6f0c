/*
 * Lets a lazy staggered grid ask for spans by index alone, resolving the photo from the list held
 * since construction.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

/** 按索引及对应项调用 [span] 得到瀑布流跨度。 */
internal class PhotoWallItemSpan(
    private val span: (Int, RoutePhoto) -> StaggeredGridItemSpan,
    private val photos: List<RoutePhoto>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An index outside photos throws before span is called.
     */
    private val fn: (Int) -> StaggeredGridItemSpan =
        { index -> span(index, photos[index]) }

    override fun invoke(index: Int): StaggeredGridItemSpan = fn(index)
}
