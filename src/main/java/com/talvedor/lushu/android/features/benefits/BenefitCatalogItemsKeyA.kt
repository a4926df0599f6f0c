/*
 * Returns the key of the item at a given index by applying key to items[index].
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.jvm.internal.Lambda

internal class BenefitCatalogItemsKeyA(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
