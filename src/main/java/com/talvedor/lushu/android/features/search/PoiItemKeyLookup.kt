/*
 * Maps a list index to a non-null key by applying the key function to items[index].
 */
package com.talvedor.lushu.android.features.search

internal class PoiItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
