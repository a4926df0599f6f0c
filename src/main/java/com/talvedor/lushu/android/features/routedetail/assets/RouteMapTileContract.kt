package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig

/** Tile configuration of a route map together with its availability reason and watermark text. */
data class RouteMapTileContract(
    val config: RouteMapTileConfig?,
    val availabilityReason: RouteMapTileAvailabilityReason,
    val watermarkText: String?,
)
