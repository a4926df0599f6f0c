package com.talvedor.lushu.android.features.search

/**
 * Callable that passes the chosen season on to the view model's selectSeason.
 */
internal class SelectSeasonChipFunction(
    private val viewModel: SearchViewModel,
) : (RouteSeason) -> Unit {
    override fun invoke(season: RouteSeason) {
        viewModel.selectSeason(season)
    }
}
