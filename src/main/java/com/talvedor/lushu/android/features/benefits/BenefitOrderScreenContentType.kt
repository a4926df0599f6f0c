/*
 * Turns a lazy-list index into the content type of items at that index. The index must be within
 * bounds.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
