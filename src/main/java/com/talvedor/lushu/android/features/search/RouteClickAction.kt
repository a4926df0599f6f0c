/*
 * Binds one route to a click handler and calls that handler with the route's id.
 */
package com.talvedor.lushu.android.features.search

internal class RouteClickAction(
    private val onRouteClick: (Int) -> Unit,
    private val route: SearchRouteItem,
) : () -> Unit {
    override fun invoke() {
        onRouteClick(route.id)
    }
}
