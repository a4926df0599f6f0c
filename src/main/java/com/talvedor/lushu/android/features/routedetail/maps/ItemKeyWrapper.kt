/*
 * Turns a per-item key function into an index-based one that reads items[index] first.
 */
package com.talvedor.lushu.android.features.routedetail.maps

class ItemKeyWrapper(
    private val key: (
        item: kotlin.Any?
    ) -> kotlin.Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
