package com.talvedor.lushu.android.features.routedetail.elevation

/** The journey day whose elevation is shown; journeyId is the numeric day id. */
data class RouteElevationSelection(
    val routeId: Int,
    val journeyId: Int,
    val dayIndex: Int,
)

object RouteElevationSelectionPolicy {
    /** The current selection stays while it is still offered; otherwise the first offered day. */
    fun preferred(
        availableDays: List<RouteElevationSelection>,
        currentSelection: RouteElevationSelection?,
    ): RouteElevationSelection? =
        currentSelection?.takeIf { it in availableDays } ?: availableDays.firstOrNull()
}
