/*
 * Adapts a per-item content-type function to take a list index instead of the item.
 */
package com.talvedor.lushu.android.features.search

import kotlin.jvm.functions.Function1

class SearchRouteRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
