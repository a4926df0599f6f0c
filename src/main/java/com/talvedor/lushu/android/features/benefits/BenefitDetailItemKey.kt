/*
 * Turns a per-item key function into an index lookup over items. An out-of-range index throws.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitDetailItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
