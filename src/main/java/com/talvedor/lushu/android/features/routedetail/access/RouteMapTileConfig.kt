/*
 * Describes a tiled map image and builds the URL of each tile from a base address and a file
 * format.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class RouteMapTileConfig(
    val enabled: Boolean,
    val tileBaseUrl: String?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val tileSize: Int?,
    val minZoom: Int?,
    val maxZoom: Int?,
    val format: String?,
    val version: String?,
    val previewUrl: String?,
) {
    fun tileUrl(z: Int, x: Int, y: Int): String? {
        // Returns null when the base or the format is missing. Trailing slashes are removed first,
        // so base "tiles/" with z=2, x=3, y=1 and format "png" gives "tiles/2/3_1.png".
        val base = tileBaseUrl?.trimEnd('/') ?: return null
        val fileFormat = format ?: return null
        return "$base/$z/${x}_$y.$fileFormat"
    }
}
