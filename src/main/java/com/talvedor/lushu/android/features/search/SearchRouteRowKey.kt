/*
 * Resolves a lazy-list index to its entry's key using the given key function.
 */
package com.talvedor.lushu.android.features.search

import kotlin.jvm.functions.Function1

class SearchRouteRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
