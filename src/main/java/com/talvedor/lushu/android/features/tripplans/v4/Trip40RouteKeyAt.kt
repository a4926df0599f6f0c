/*
 * Adapts a route key function to index lookup, so invoke(i) returns key(items[i]) for that route.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40RouteKeyAt(
    private val key: Function1<Trip40OfficialRoute, Any?>,
    private val items: List<Trip40OfficialRoute>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
