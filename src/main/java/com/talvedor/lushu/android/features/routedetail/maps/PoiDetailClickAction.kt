/*
 * A no-argument handler that sends the bound point's id to the detail callback.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class PoiDetailClickAction(
    private val onPoiDetail: (String) -> Unit,
    private val point: RoutePoiPoint,
) : () -> Unit {
    override fun invoke() {
        onPoiDetail(point.id)
    }
}
