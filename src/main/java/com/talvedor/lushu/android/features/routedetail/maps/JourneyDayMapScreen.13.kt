package com.talvedor.lushu.android.features.routedetail.maps

/**
 * Offline canvas, dismissal or an expanded drawer each hide the banner.
 */
fun locationDeniedBannerVisible(
    denied: Boolean,
    offlineCanvas: Boolean,
    dismissed: Boolean,
    drawerExpanded: Boolean
): Boolean = denied && !offlineCanvas && !dismissed && !drawerExpanded

fun offlineNavigationAllowed(hasDayAccess: Boolean, isSignedIn: Boolean): Boolean =
    hasDayAccess && isSignedIn

/**
 * A zero or negative poiCount hides the guide.
 */
fun shouldShowJourneyDayPoiGuide(
    networkAvailable: Boolean,
    mapReady: Boolean,
    canLoadPOI: Boolean,
    poiCount: Int
): Boolean = networkAvailable && mapReady && canLoadPOI && poiCount > 0
