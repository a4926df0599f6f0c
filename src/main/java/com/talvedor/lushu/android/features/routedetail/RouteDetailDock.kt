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
        action = presentation.primaryAction,
        copy = loginGateCopy(route),
    )
    else -> RouteDockSpec.Locked(
        action = presentation.primaryAction,
        priceSubtitle = routeDockPriceSubtitle(route),
    )
}

fun routeDockPriceSubtitle(route: RouteDetailData): String? =
    if (route.isFreeRoute) null else dockPriceSubtitle(route.priceText, route.isShortLine)

fun routeShowsAddToPlanEntry(route: RouteDetailData): Boolean = route.offlineState == null

fun routeShowsStandaloneTextGuideRow(route: RouteDetailData): Boolean =
    !route.hasHighResolutionMap && route.isPDFIncluded
