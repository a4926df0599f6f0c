/*
 * Decides whether to fetch native route metrics for a route detail, and merges fetched metrics
 * into the route only when their route ID matches; otherwise the route is returned unchanged.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.NativeRouteMetrics

object RouteMetricsAccessPolicy {
    fun shouldRequest(route: RouteDetailData, isSignedIn: Boolean) =
        isSignedIn &&
            route.hasAccess &&
            !route.firstDayFullPreview &&
            route.hasVerifiedNativeRouteId &&
            route.routeId > 0

    fun attach(route: RouteDetailData, metrics: NativeRouteMetrics): RouteDetailData =
        if (metrics.routeId == route.routeId)
            route.copy(
                distanceKm = metrics.distanceMeters
                    ?.takeIf { metrics.available && it > 0L }
                    ?.let { it / 1000.0 }
                    ?: route.distanceKm,
                routeMetrics = metrics
            )
        else route
}
