/*
 * Adapts a per-item key function to index lookup: invoke(i) returns key(items[i]).
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40OtherKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
