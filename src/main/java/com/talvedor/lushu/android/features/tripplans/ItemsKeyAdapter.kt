/*
 * Maps a list index to the key of that list item.
 */
package com.talvedor.lushu.android.features.tripplans

class ItemsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
