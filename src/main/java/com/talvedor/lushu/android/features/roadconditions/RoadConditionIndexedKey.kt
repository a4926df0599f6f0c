/*
 * Resolves a list index to a key by calling key on items[index].
 */
package com.talvedor.lushu.android.features.roadconditions

private class RoadConditionIndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
