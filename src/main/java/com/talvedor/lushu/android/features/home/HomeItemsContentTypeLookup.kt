/*
 * Maps a list index to a content type by applying the stored function to the item at that index.
 */
package com.talvedor.lushu.android.features.home

private class HomeItemsContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
