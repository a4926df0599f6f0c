/*
 * Holds one immutable snapshot of a route's map-tile, security and watermark settings, with a
 * loading flag, optional message and optional offline route id.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.ContentAssetSecurityConfig
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig

/**
 * Defaults describe the state before loading ends: no tile config, an UNKNOWN tile reason and
 * conservative security.
 */
data class RouteAssetsState(
    val loading: Boolean = true,
    val tileConfig: RouteMapTileConfig? = null,
    val tileAvailabilityReason: RouteMapTileAvailabilityReason = RouteMapTileAvailabilityReason.UNKNOWN,
    val security: ContentAssetSecurityConfig = ContentAssetSecurityConfig.conservative,
    val watermarkLabel: String = "",
    val message: String? = null,
    val offlineRouteId: Int? = null
)
