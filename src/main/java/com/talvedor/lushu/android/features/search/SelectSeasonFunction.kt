/*
 * Forwards the season it is called with to the view model's selectSeason method.
 */
package com.talvedor.lushu.android.features.search

internal class SelectSeasonFunction(
    private val viewModel: SearchViewModel,
) : (RouteSeason) -> Unit {
    override fun invoke(season: RouteSeason) {
        viewModel.selectSeason(season)
    }
}
