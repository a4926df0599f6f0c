/*
 * Models the elevation view as a sealed set of states, so a when over them must cover every case.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

sealed interface RouteElevationUiState {
    /**
     * Null only in NoEligibleDay and PreviewExcluded; Loading, Content and Failed always carry the
     * selection they describe.
     */
    val selection: RouteElevationSelection?

    data object NoEligibleDay : RouteElevationUiState {
        override val selection: RouteElevationSelection? = null
    }

    data class Loading(
        override val selection: RouteElevationSelection,
    ) : RouteElevationUiState

    data class Content(
        override val selection: RouteElevationSelection,
        val profile: RouteElevationProfile,
    ) : RouteElevationUiState

    data class Failed(
        override val selection: RouteElevationSelection,
        val message: String,
    ) : RouteElevationUiState

    data object PreviewExcluded : RouteElevationUiState {
        override val selection: RouteElevationSelection? = null
    }
}
