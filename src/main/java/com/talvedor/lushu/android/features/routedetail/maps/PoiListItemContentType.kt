/*
 * Turns a per-point content-type function into an index-based one by reading items at that index.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class PoiListItemContentType(
    private val contentType: (RoutePoiPoint) -> Any?,
    private val items: List<RoutePoiPoint>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
