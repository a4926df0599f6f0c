/*
 * Returns the supplied key function's result for each index and the item stored at it.
 */
package com.talvedor.lushu.android.features.tripplans

internal class ItemKeySelector(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(index, items[index])
}
