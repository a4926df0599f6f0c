/*
 * Turns a list index into a content type by applying contentType to the order at items[index].
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderContentType(
    private val items: List<BenefitOrder>,
    private val contentType: (BenefitOrder) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
