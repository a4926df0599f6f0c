/*
 * Maps a list position to the content type computed for the comment at that position.
 */
package com.talvedor.lushu.android.features.routedetail.poi

class MyPoiCommentTypeAt(private val contentType: (MyPoiComment) -> Any?, private val items: List<MyPoiComment>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
