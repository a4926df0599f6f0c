/*
 * Turns a per-item key function into an index lookup that applies it to items[index].
 */
package com.talvedor.lushu.android.features.offline

import kotlin.jvm.internal.Lambda

internal class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any>, Lambda<Any>(1) {
    override fun invoke(index: Int): Any = key(items[index])
}
