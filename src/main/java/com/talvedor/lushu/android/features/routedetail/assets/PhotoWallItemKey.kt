/*
 * Lets a lazy layout ask for item keys by index alone; an index outside photos throws before key
 * runs.
 */
package com.talvedor.lushu.android.features.routedetail.assets

/** 按索引及对应项调用 [key] 得到项 key。 */
internal class PhotoWallItemKey(
    private val key: (Int, RoutePhoto) -> Any,
    private val photos: List<RoutePhoto>
) : (Int) -> Any {
    private val fn: (Int) -> Any = { index -> key(index, photos[index]) }
    override fun invoke(index: Int): Any = fn(index)
}
