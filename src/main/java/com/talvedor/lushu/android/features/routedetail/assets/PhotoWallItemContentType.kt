/*
 * Gives every photo wall item a null content type; an index outside photos throws first.
 */
package com.talvedor.lushu.android.features.routedetail.assets

/** 内容类型始终为 null。 */
internal class PhotoWallItemContentType(
    private val photos: List<RoutePhoto>
) : (Int) -> Any? {
    private val fn: (Int) -> Any? = { index ->
        photos[index]
        null
    }
    override fun invoke(index: Int): Any? = fn(index)
}
