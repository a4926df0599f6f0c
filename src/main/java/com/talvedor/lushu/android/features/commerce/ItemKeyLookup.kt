/*
 * Turns a per-item key function into an index-to-key function over a fixed list.
 */
package com.talvedor.lushu.android.features.commerce

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
