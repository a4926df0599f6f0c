/*
 * Bundles one route with the route, activity and benefit callbacks into a no-argument click
 * handler. When called, it delegates all four to dispatchHomeRecommendClick.
 */
package com.talvedor.lushu.android.features.home

internal class HomeRecommendClick(
    private val route: HomeRouteItem,
    private val onRouteClick: (Int) -> Unit,
    private val onActivityClick: (String) -> Unit,
    private val onBenefitClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        dispatchHomeRecommendClick(route, onRouteClick, onActivityClick, onBenefitClick)
    }
}
