/*
 * Adapts an (index, item) key function into a lookup that takes only an index into the list.
 */
package com.talvedor.lushu.android.features.routedetail.poi

class IndexedItemKey<T : Any>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
