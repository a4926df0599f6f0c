/*
 * Turns a per-item contentType function into an index-based one that looks up items[index] first.
 */
package com.talvedor.lushu.android.features.routedetail.maps

class ItemContentTypeWrapper(
    private val contentType: (
        item: kotlin.Any?
    ) -> kotlin.Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
