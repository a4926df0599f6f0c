/*
 * Holds one route for the home map overview and derives from its raw fields the polyline segments
 * to draw and a single anchor point for placing its marker.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.RouteCardMetrics

data class OverviewRouteItem(
    val guideId: Int,
    val title: String,
    val latitude: Double?,
    val longitude: Double?,
    val routePoints: List<DoubleArray>,
    val metrics: RouteCardMetrics? = null,
    val branches: List<List<DoubleArray>> = emptyList(),
    val coverImage: ImageAssetSelection? = null,
    // 是否免费
    val isFree: Boolean? = null,
    val region: String? = null,
    // POI 点
    val pois: List<OverviewPoi> = emptyList(),
    val travelType: Int? = null,
    // 主游线 id 与主线 segment
    val mainJourneyId: String? = null,
    val mainSegments: List<List<DoubleArray>>? = null
) {
    // 没有主线 segment 时，travelType 为 1 不画线，否则整条 routePoints 作为一段；只保留至少两个点的段
    val drawableMainSegments: List<List<DoubleArray>> get() {
        val fallback = if (travelType == 1) emptyList() else listOf(routePoints)
        // An empty but non-null mainSegments list wins over the fallback, so nothing is drawn for
        // it even when routePoints has points.
        return (mainSegments ?: fallback).filter { it.size >= 2 }
    }

    val anchor: DoubleArray? get() {
        return if (latitude != null && longitude != null) {
            doubleArrayOf(latitude, longitude)
        } else {
            // Without coordinates, the middle route point by index is used, e.g. index 2 of 5
            // points; an empty list gives null.
            routePoints.getOrNull(routePoints.size / 2)
        }
    }
}
