/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.talvedor.lushu.android.features.listings

private class ListingItemContentType(
    private val contentType: (ListingItem) -> Any?,
    private val items: List<ListingItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
