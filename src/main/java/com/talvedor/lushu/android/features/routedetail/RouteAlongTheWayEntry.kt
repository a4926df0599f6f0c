package com.talvedor.lushu.android.features.routedetail

/**
 * What the "along the way" entry of the route detail opens: the overview map with access, the one
 * openable preview day, or the login or unlock step.
 */
sealed interface RouteAlongTheWayEntry {
    data object Overview : RouteAlongTheWayEntry
    data class Preview(val day: JourneyDayItem) : RouteAlongTheWayEntry
    data object Login : RouteAlongTheWayEntry
    data object Unlock : RouteAlongTheWayEntry
}
