/*
 * Decides whether a route or day can be navigated, and which button label and enabled state to
 * show.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal object MapGameNavigationPolicy {
    fun canNavigate(route: MapGameNicheRoute?): Boolean =
        route != null && route.title.isNotBlank() && route.polyline.size >= 2

    fun canNavigate(day: MapGameDay?, payload: JourneyDayMapPayload?): Boolean =
        day != null && (payload?.polyline?.size ?: 0) >= 2

    internal fun navigationCopy(
        networkAvailable: Boolean,
        fromOfflinePackage: Boolean,
        hasFullAccess: Boolean,
    ): MapGameNavigationCopy =
        if (networkAvailable && !fromOfflinePackage || hasFullAccess) {
            MapGameNavigationCopy("一键导航", true)
        } else {
            MapGameNavigationCopy("解锁后可导航", false)
        }
}
