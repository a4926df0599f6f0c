/*
 * Maps a list position to the key function's result for the comment at that position; a position
 * outside the list throws.
 */
package com.talvedor.lushu.android.features.routedetail.poi

class MyPoiCommentKeyAt(private val key: (MyPoiComment) -> Any, private val items: List<MyPoiComment>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
