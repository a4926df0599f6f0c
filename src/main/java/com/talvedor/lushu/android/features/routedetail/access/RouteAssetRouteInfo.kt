/*
 * Holds the per-route inputs that RouteAssetAccessPolicy reads; either map URL may be null.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class RouteAssetRouteInfo(
    val accessState: RouteAccessState,
    val isPDFIncluded: Boolean,
    val routeMapPreviewUrl: String?,
    val routeMapOriginalUrl: String?,
)
