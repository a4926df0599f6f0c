/*
 * Adapts a route content-type function to index lookup: invoke(i) applies contentType to items[i],
 * the route at that index.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40RouteTypeAt(
    private val contentType: Function1<Trip40OfficialRoute, Any?>,
    private val items: List<Trip40OfficialRoute>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
