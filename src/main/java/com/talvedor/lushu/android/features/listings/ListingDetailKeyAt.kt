/*
 * Turns a per-item key function into an index lookup that reads items at that position.
 */
package com.talvedor.lushu.android.features.listings

class ListingDetailKeyAt(val key: (Any?) -> Any, val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
