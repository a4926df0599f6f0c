package com.talvedor.lushu.android.features.routedetail.elevation

/** Server status of an elevation profile; each RouteElevationProfile case fixes its own. */
enum class RouteElevationStatus { AVAILABLE, PROCESSING, UNAVAILABLE }
