/*
 * Adapts a per-item content-type function to index lookup: invoke(i) returns
 * contentType(items[i]).
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40OtherTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
