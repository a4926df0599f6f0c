/*
 * Represents the two outcomes of loading high-resolution route content: a ready tile config with
 * watermark text, or an unavailable message.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig

internal sealed interface RouteHighResolutionContent {
    data class Ready(
        val config: RouteMapTileConfig,
        val watermarkText: String
    ) : RouteHighResolutionContent

    data class Unavailable(val message: String) : RouteHighResolutionContent
}
