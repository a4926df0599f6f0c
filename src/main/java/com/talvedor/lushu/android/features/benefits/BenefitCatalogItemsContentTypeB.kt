/*
 * Maps an index to a content type by applying contentType to items[index]; out-of-range indices
 * throw.
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.jvm.internal.Lambda

internal class BenefitCatalogItemsContentTypeB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
