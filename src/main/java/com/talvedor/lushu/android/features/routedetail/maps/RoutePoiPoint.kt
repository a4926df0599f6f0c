/*
 * Holds one point of interest for a route map, with an optional order and two optional images.
 * listThumbnailImage prefers the marker image and falls back to the thumbnail.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.image.ImageAssetSelection

data class RoutePoiPoint(
    val id: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val poiType: String,
    val sortOrder: Int? = null,
    val mapMarkerImage: ImageAssetSelection? = null,
    val description: String = "",
    val thumbImage: ImageAssetSelection? = null,
) {
    val listThumbnailImage: ImageAssetSelection? get() = mapMarkerImage ?: thumbImage
}
