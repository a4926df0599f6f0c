/*
 * Returns the key for an index by applying key to the order there.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderKey(
    private val items: List<BenefitOrder>,
    private val key: (BenefitOrder) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
