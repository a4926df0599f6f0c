/*
 * Turns a per-point key function into an index-based one that reads the point stored at that
 * index.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class PoiListItemKey(
    private val key: (RoutePoiPoint) -> Any,
    private val items: List<RoutePoiPoint>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
