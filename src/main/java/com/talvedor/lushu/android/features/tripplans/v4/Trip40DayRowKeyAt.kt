/*
 * Builds a lazy-list key by passing an index and its item to key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40DayRowKeyAt(
    private val key: ((Int, Any?) -> Any?),
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
