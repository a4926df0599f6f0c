/*
 * Decides when the overview map must reload and clamps viewport bounds to the fixed service area
 * before a request; needsRefresh compares the last loaded bounds with the current ones, while
 * normalizedForRequest only reshapes bounds.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.map.MapViewportBounds

/**
 * 地图视口刷新规则：请求前把视口钳制到服务经纬度范围，
 * 是否重新查询则看缩放变化或中心点滑动量。
 */
object OverviewViewportPolicy {
    const val SERVICE_MIN_LONGITUDE = 70.0
    const val SERVICE_MAX_LONGITUDE = 140.0
    const val SERVICE_MIN_LATITUDE = 0.0
    const val SERVICE_MAX_LATITUDE = 60.0

    private const val SCALE_DELTA = 1
    private const val SHIFT_RATIO = 8.0

    /**
     * @return true 表示需要重新请求概览数据。
     */
    fun needsRefresh(loaded: MapViewportBounds?, current: MapViewportBounds): Boolean {
        // Without previously loaded bounds this never reports a refresh.
        if (loaded == null) return false
        if (kotlin.math.abs(current.scale - loaded.scale) >= SCALE_DELTA) return true

        // The smaller of the two spans sets the threshold, floored at 1e-6; e.g. heights 4 and 2
        // give a center shift limit of 2 / 8 = 0.25 degrees.
        val loadedLatHeight = maxOf(kotlin.math.min(loaded.maxLat - loaded.minLat, current.maxLat - current.minLat), 1e-6)
        val loadedLngWidth = maxOf(kotlin.math.min(loaded.maxLng - loaded.minLng, current.maxLng - current.minLng), 1e-6)
        val shiftLat = kotlin.math.abs((current.minLat + current.maxLat) / 2.0 - (loaded.minLat + loaded.maxLat) / 2.0)
        val shiftLng = kotlin.math.abs((current.minLng + current.maxLng) / 2.0 - (loaded.minLng + loaded.maxLng) / 2.0)
        return shiftLat > loadedLatHeight / SHIFT_RATIO || shiftLng > loadedLngWidth / SHIFT_RATIO
    }

    fun normalizedForRequest(bounds: MapViewportBounds): MapViewportBounds {
        // Inverted longitudes or spans of 180 degrees or more are replaced by the full service
        // longitude range.
        val hasValidLongitude = bounds.minLng < bounds.maxLng && !(bounds.maxLng - bounds.minLng >= 180.0)
        val minLng = if (hasValidLongitude) maxOf(bounds.minLng, SERVICE_MIN_LONGITUDE) else SERVICE_MIN_LONGITUDE
        val maxLng = if (hasValidLongitude) minOf(bounds.maxLng, SERVICE_MAX_LONGITUDE) else SERVICE_MAX_LONGITUDE
        val minLat = maxOf(bounds.minLat, SERVICE_MIN_LATITUDE)
        val maxLat = minOf(bounds.maxLat, SERVICE_MAX_LATITUDE)
        // If clamping leaves an empty range, e.g. latitudes -10 to -5 become 0 to -5, the original
        // bounds are returned unchanged.
        if (minLat < maxLat && minLng < maxLng) return MapViewportBounds(minLat, maxLat, minLng, maxLng, bounds.scale)
        return bounds
    }
}
