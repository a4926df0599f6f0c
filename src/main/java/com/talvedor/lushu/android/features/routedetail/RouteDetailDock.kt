package com.talvedor.lushu.android.features.routedetail

fun routeDockSpec(
    route: RouteDetailData,
    presentation: RouteDetailPresentation,
): RouteDockSpec = when {
    // Access is checked first, so it wins regardless of sign-in state or price.
    route.hasAccess -> RouteDockSpec.Use(presentation.primaryAction)
    // A signed-in user without access to a free route falls through to Locked, which then shows no
    // price subtitle.
    !route.isSignedIn && route.isFreeRoute -> RouteDockSpec.LoginFree(
        primaryText = presentation.primaryAction,
        subtitle = loginGateCopy(route),
    )
    else -> RouteDockSpec.Locked(
        primaryText = presentation.primaryAction,
        subtitle = routeDockPriceSubtitle(route),
    )
}

fun routeDockPriceSubtitle(route: RouteDetailData): String? =
    if (route.isFreeRoute) null else dockPriceSubtitle(route.priceText, route.isShortLine)

fun routeShowsAddToPlanEntry(route: RouteDetailData): Boolean = route.offlineState == null

fun routeShowsStandaloneTextGuideRow(route: RouteDetailData): Boolean =
    !route.hasHighResolutionMap && route.isPDFIncluded

/** The login dock of a free route tells what signing in opens, in the route's own access copy. */
internal fun loginGateCopy(route: RouteDetailData): String = route.accessState.descriptionText

/** A blank price shows no subtitle; a short line is priced per play, a route as a whole. */
internal fun dockPriceSubtitle(priceText: String, isShortLine: Boolean): String? =
    priceText.takeIf { it.isNotBlank() }?.let { if (isShortLine) "单条玩法 $it" else "整条线路 $it" }
