/*
 * Holds a route and a handler, so a click with no arguments still reports that route's id.
 */
package com.talvedor.lushu.android.features.search

internal class RouteItemClickAction(
    private val onRouteClick: (Int) -> Unit,
    private val route: SearchRouteItem,
) : () -> Unit {
    override fun invoke() {
        onRouteClick(route.id)
    }
}
