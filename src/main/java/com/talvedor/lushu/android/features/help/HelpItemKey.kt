/*
 * Resolves an index to its item's non-null key via the key function.
 */
package com.talvedor.lushu.android.features.help

private class HelpItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
