/*
 * Turns a per-point content-type function into an index-based one by reading the point at that
 * index.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class PoiCompactCardContentType(
    private val contentType: (RoutePoiPoint) -> Any?,
    private val items: List<RoutePoiPoint>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
