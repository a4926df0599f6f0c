/*
 * A no-argument click handler that passes the captured route's id to onRouteClick.
 */
package com.talvedor.lushu.android.features.home

internal class HomeRouteClick(
    private val onRouteClick: (Int) -> Unit,
    private val route: HomeRouteItem
) : () -> Unit {
    override fun invoke() {
        onRouteClick(route.id)
    }
}
