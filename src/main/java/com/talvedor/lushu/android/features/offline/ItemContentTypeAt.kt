/*
 * Wraps a per-item content type function as an index lookup that applies it to the list item at
 * that position.
 */
package com.talvedor.lushu.android.features.offline

import kotlin.jvm.internal.Lambda

internal class ItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
