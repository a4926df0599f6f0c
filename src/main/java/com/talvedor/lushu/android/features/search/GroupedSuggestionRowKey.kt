/*
 * Turns a per-item key function into one taking a lazy-list index.
 */
package com.talvedor.lushu.android.features.search

import kotlin.jvm.functions.Function1

class GroupedSuggestionRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
