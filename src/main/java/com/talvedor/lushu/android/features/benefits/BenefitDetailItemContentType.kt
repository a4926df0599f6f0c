/*
 * Turns a per-item content-type function into an index lookup over items. An out-of-range index
 * throws.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitDetailItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
