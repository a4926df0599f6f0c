/*
 * Decides whether the high-resolution route map can be shown, turning tile data into a Ready or
 * Unavailable state.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig

internal fun routeHighResolutionContent(
    config: RouteMapTileConfig?,
    availabilityReason: RouteMapTileAvailabilityReason,
    watermarkText: String?,
    loadMessage: String? = null,
): RouteHighResolutionContent {
    if (availabilityReason != RouteMapTileAvailabilityReason.AVAILABLE) {
        // A load message from the caller takes precedence over the reason's own message.
        return RouteHighResolutionContent.Unavailable(loadMessage ?: availabilityReason.userMessage)
    }
    val watermark = watermarkText?.trim()?.takeIf { it.isNotEmpty() }
    // Ready needs a config with an https tile base, a preview that is absent or https, and a
    // non-blank trimmed watermark.
    val secureCoordinates = config != null &&
        config.tileBaseUrl?.startsWith("https://") == true &&
        (config.previewUrl == null || config.previewUrl.startsWith("https://"))
    return if (config != null && watermark != null && secureCoordinates) {
        RouteHighResolutionContent.Ready(config, watermark)
    } else {
        RouteHighResolutionContent.Unavailable(loadMessage ?: availabilityReason.userMessage)
    }
}
