/*
 * Turns a lazy-list index into the key of items at that index. The index must be within bounds.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
