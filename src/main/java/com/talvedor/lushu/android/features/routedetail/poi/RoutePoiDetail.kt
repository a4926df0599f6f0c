/*
 * Immutable detail for one route POI. It holds the title, summary, type, optional image and
 * coordinates, and its comments.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.core.image.ImageAssetSelection

data class RoutePoiDetail(
    val id: String,
    val title: String,
    val summary: String,
    val typeText: String,
    val poiTypeCode: String = "99",
    val image: ImageAssetSelection?,
    val latitude: Double?,
    val longitude: Double?,
    val comments: List<RoutePoiComment>,
)
