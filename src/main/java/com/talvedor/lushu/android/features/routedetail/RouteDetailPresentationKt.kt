@file:JvmName("RouteDetailPresentationKt")

package com.talvedor.lushu.android.features.routedetail

/**
 * Access always opens the overview; otherwise an openable preview day comes before the unlock or
 * login fallback.
 */
fun routeAlongTheWayEntry(route: RouteDetailData): RouteAlongTheWayEntry {
    if (route.hasAccess) {
        return RouteAlongTheWayEntry.Overview
    }

    // A preview day is only offered when the route allows opening it.
    route.fullPreviewDay?.takeIf { route.canOpenJourney(it) }?.let { previewDay ->
        return RouteAlongTheWayEntry.Preview(previewDay)
    }

    return if (route.isSignedIn) RouteAlongTheWayEntry.Unlock else RouteAlongTheWayEntry.Login
}

/**
 * A day count of zero, or four and above, gets the last badge.
 */
fun lockedHeroBadge(route: RouteDetailData): String =
    when {
        route.isShortLine -> "小众玩法"
        route.totalDayCount == 1 -> "一日精华"
        route.totalDayCount == 2 -> "周末两日"
        route.totalDayCount == 3 -> "经典三日"
        else -> "四季玩法"
    }

/**
 * A route counts in 条 when it is a short line or any of its days has a journey type other than 1,
 * the same rule the aggregate mapper uses for the main journey's unit.
 */
fun routeUsesPlayUnit(route: RouteDetailData): Boolean =
    route.isShortLine || route.previewDays.any { day -> day.journeyType.let { it != null && it != 1 } }
