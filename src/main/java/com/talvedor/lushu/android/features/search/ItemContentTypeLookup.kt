/*
 * Turns a per-item content type function into one keyed by index, by reading the item at that
 * index from items.
 */
package com.talvedor.lushu.android.features.search

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
