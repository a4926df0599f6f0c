/*
 * A no-argument click handler that passes the bound point's id to the callback.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class PoiClickAction(
    private val onPoiClick: (String) -> Unit,
    private val point: RoutePoiPoint,
) : () -> Unit {
    override fun invoke() {
        onPoiClick(point.id)
    }
}
