/*
 * Turns a per-item content-type function into an index lookup that reads items at that position.
 */
package com.talvedor.lushu.android.features.listings

class ListingDetailNestedContentTypeAt(val contentType: (Any?) -> Any?, val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
