/*
 * Holds a named region's route count and bounding box, exposing its midpoint.
 */
package com.talvedor.lushu.android.features.home.map

/**
 * 总览层的区域块：名称、路线数，以及 bbox（西南角 / 东北角经纬度）。
 */
data class OverviewRegion(
    val name: String,
    val routeCount: Int,
    val swLat: Double,
    val swLng: Double,
    val neLat: Double,
    val neLng: Double
) {
    /**
     * Plain average, e.g. swLat 30 and neLat 32 give 31.
     */
    val centerLat: Double get() = (swLat + neLat) / 2
    val centerLng: Double get() = (swLng + neLng) / 2
}
