/*
 * Index-based key lookup: takes the item at the index, then applies the key function to it.
 */
package com.talvedor.lushu.android.features.search

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
